// Stand-in for the TRTC engine's listener: the callbacks the TRTC adapter overrides.
package com.tencent.trtc

import android.os.Bundle

abstract class TRTCCloudListener {
    open fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {}

    open fun onEnterRoom(result: Long) {}

    open fun onExitRoom(reason: Int) {}

    open fun onRemoteUserEnterRoom(userId: String?) {}

    open fun onRemoteUserLeaveRoom(userId: String?, reason: Int) {}

    open fun onUserAudioAvailable(userId: String?, available: Boolean) {}

    open fun onUserVideoAvailable(userId: String?, available: Boolean) {}

    open fun onRecvCustomCmdMsg(userId: String?, cmdId: Int, seq: Int, message: ByteArray?) {}

    open fun onConnectionLost() {}

    open fun onUserVoiceVolume(userVolumes: java.util.ArrayList<TRTCCloudDef.TRTCVolumeInfo>?, totalVolume: Int) {}
}
