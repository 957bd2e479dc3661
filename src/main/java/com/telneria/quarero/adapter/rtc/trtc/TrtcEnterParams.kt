package com.telneria.quarero.adapter.rtc.trtc

/** 进房参数。 */
internal data class TrtcEnterParams(
    val sdkAppId: String,
    val userId: String,
    val userSig: String,
    val classId: String,
)
