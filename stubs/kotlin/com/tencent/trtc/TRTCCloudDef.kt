// Stand-in for the TRTC engine's definitions (the real engine is an Android AAR whose native
// code can't load on the JVM): the constants and records the TRTC adapter uses.
package com.tencent.trtc

object TRTCCloudDef {
    const val TRTCRoleAnchor = 20
    const val TRTC_APP_SCENE_VIDEOCALL = 0
    const val TRTC_AUDIO_QUALITY_DEFAULT = 2
    const val TRTC_STREAM_TYPE_BIG = 0

    class TRTCParams {
        @JvmField var sdkAppId: Int = 0
        @JvmField var userId: String? = null
        @JvmField var userSig: String? = null
        @JvmField var strRoomId: String? = null
        @JvmField var role: Int = TRTCRoleAnchor
    }

    class TRTCVolumeInfo(
        @JvmField var userId: String? = null,
        @JvmField var volume: Int = 0,
    )
}
