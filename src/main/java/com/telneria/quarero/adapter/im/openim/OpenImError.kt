package com.telneria.quarero.adapter.im.openim

// ── Shared types ──────────────────────────────────────────────────────────────

data class OpenImError(
  val code: Any? = null,
  val message: String,
)
