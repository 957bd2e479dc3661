package com.telneria.quarero.adapter.rtc.trtc

/** 设备选择：设备 id 为不透明字符串。 */
internal data class TrtcDeviceSelection(
    val cameraId: String? = null,
    val microphoneId: String? = null,
    val speakerId: String? = null,
)
