/*
 * Carries a room id together with a numeric Long generation.
 */
package com.telneria.quarero

data class WhiteboardRecoveryRequest(
    val roomId: String,
    val generation: Long
)
