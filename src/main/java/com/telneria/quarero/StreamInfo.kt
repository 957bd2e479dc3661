/*
 * Describes one user's stream; only userId is required, and the other fields default to null.
 */
package com.telneria.quarero

data class StreamInfo(
    val userId: String,
    val audioMuted: Boolean? = null,
    val videoMuted: Boolean? = null,
    val streamId: String? = null,
)
