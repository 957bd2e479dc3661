// Stand-in for the TRTC engine's device manager: keeps the camera facing and the audio route.
package com.tencent.liteav.device

class TXDeviceManager {
    enum class TXAudioRoute { TXAudioRouteSpeakerphone, TXAudioRouteEarpiece }

    @Volatile var isFrontCamera: Boolean = true
        private set
    @Volatile var audioRoute: TXAudioRoute = TXAudioRoute.TXAudioRouteSpeakerphone
        private set

    fun switchCamera(frontCamera: Boolean): Int {
        isFrontCamera = frontCamera
        return 0
    }

    fun setAudioRoute(route: TXAudioRoute): Int {
        audioRoute = route
        return 0
    }
}
