package com.telneria.quarero

/** 观察媒体设备列表。 */
data class MediaDeviceList(
    val cameras: List<MediaDevice> = emptyList(),
    val microphones: List<MediaDevice> = emptyList(),
    val speakers: List<MediaDevice> = emptyList(),
)
