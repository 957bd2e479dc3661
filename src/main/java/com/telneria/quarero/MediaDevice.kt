package com.telneria.quarero

/** 一个媒体设备。 */
data class MediaDevice(
    val deviceId: String,
    val label: String,
    val kind: String,
)
