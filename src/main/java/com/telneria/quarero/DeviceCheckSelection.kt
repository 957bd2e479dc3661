package com.telneria.quarero

/**
 * Device check selections.
 */
data class DeviceCheckSelection(
    val cameraId: String? = null,
    val microphoneId: String? = null,
    val speakerId: String? = null,
)
