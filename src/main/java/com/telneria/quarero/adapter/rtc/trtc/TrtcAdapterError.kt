/*
 * Pairs a TRTC error code with its message for the onError callback.
 */
package com.telneria.quarero.adapter.rtc.trtc

data class TrtcAdapterError(
    val code: Int,
    val message: String,
)
