package com.telneria.quarero

/** 观察全员打开摄像头或麦克风提示。 */
data class MediaOpenHint(
    val visible: Boolean,
    val audience: MediaOpenHintAudience,
)
