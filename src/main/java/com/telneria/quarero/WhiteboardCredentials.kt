/*
 * Holds the credentials for a whiteboard session; role and expiry are optional.
 */
package com.telneria.quarero

data class WhiteboardCredentials(
    val appId: String,
    val roomId: String,
    val userId: String,
    val token: String,
    val role: String? = null,
    val expiresAt: String? = null
)
