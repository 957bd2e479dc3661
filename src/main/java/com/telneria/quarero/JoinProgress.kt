/*
 * Pairs the current join phase with the IM, whiteboard and RTC domain states.
 */
package com.telneria.quarero

data class JoinProgress(
  val phase: JoinPhase,
  val im: DomainState,
  val whiteboard: DomainState,
  val rtc: DomainState,
)
