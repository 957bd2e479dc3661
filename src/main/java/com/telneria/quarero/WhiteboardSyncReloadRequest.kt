/*
 * Pairs a courseware id with a Long server sequence number.
 */
package com.telneria.quarero

data class WhiteboardSyncReloadRequest(
    val coursewareId: String,
    val serverSeq: Long
)
