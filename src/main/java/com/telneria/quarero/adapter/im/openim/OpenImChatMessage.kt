/*
 * Holds one chat message; the send time and classroom may be absent.
 */
package com.telneria.quarero.adapter.im.openim

data class OpenImChatMessage(
  val id: String,
  val senderId: String,
  val content: String,
  val sentAt: Long? = null,
  val classroomId: String? = null,
)
