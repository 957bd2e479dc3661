/*
 * Holds one media device's identifier, display label and kind string.
 */
package com.telneria.quarero.adapter.rtc.trtc

internal data class TrtcMediaDevice(
    val deviceId: String,
    val label: String,
    val kind: String
)
