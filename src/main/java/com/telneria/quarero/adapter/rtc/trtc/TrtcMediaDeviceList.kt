/*
 * Groups media devices into camera, microphone and speaker lists, each empty by default.
 */
package com.telneria.quarero.adapter.rtc.trtc

internal data class TrtcMediaDeviceList(
    val cameras: List<TrtcMediaDevice> = emptyList(),
    val microphones: List<TrtcMediaDevice> = emptyList(),
    val speakers: List<TrtcMediaDevice> = emptyList()
)
