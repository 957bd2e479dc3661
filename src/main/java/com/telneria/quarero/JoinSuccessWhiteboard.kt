/*
 * Whiteboard credentials: token, room, user and app ids are required, while role and both expiry
 * fields are optional.
 */
package com.telneria.quarero

data class JoinSuccessWhiteboard(
    val token: String,
    val roomId: String,
    val userId: String,
    val appId: String,
    val role: String? = null,
    val expiresIn: Long? = null,
    val expiresAt: String? = null,
)
