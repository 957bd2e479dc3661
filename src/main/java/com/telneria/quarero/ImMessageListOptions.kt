package com.telneria.quarero

/**
 * IM message list options.
 */
data class ImMessageListOptions(
    val cursor: String? = null,
    val limit: Int? = null,
)
