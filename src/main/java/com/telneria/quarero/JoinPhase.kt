/*
 * Lists the stages of a join; fromWire maps exact lowercase wire names to them and any other
 * string to IDLE.
 */
package com.telneria.quarero

enum class JoinPhase {
  IDLE,
  BACKEND_JOINING,
  DOMAINS_INITIALIZING,
  JOINED,
  UNWINDING,
  ;

  companion object {
    fun fromWire(value: String): JoinPhase = when (value) {
      "backend_joining" -> BACKEND_JOINING
      "domains_initializing" -> DOMAINS_INITIALIZING
      "joined" -> JOINED
      "unwinding" -> UNWINDING
      else -> IDLE
    }
  }
}
