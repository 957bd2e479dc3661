package com.telneria.quarero

/**
 * IM message entity.
 */
data class ImMessage(
    val id: String,
    val senderId: String,
    val content: String,
    val sentAt: Long? = null,
)
