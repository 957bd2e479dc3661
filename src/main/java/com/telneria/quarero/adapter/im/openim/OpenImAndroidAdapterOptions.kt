package com.telneria.quarero.adapter.im.openim

// ── Options ───────────────────────────────────────────────────────────────────

data class OpenImAndroidAdapterOptions(
  val onSignal: ((ClassroomImSignalEnvelope) -> Unit)? = null,
  val onMessage: ((OpenImChatMessage) -> Unit)? = null,
  val onError: ((OpenImError) -> Unit)? = null,
  val onConnection: ((String) -> Unit)? = null,
)
