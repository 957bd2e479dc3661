// Stand-in for the TRTC engine (com.tencent.liteav:LiteAVSDK_TRTC, whose native engine can't load
// on the JVM). It renders and sends nothing: it keeps the room, local audio, video and preview
// state, the remote views and the custom messages sent, and answers through its listeners on the
// main looper, as the real engine does. fire() lets a test call the listeners as the engine would.
package com.tencent.trtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView
import java.util.concurrent.CopyOnWriteArrayList

class TRTCCloud private constructor() {
    class SentCustomMessage(val cmdId: Int, val data: ByteArray, val reliable: Boolean, val ordered: Boolean)

    private val listeners = CopyOnWriteArrayList<TRTCCloudListener>()
    private val main = Handler(Looper.getMainLooper())

    val deviceManager = TXDeviceManager()
    @Volatile var enteredRoom: TRTCCloudDef.TRTCParams? = null
        private set
    @Volatile var localAudioStarted = false
        private set
    @Volatile var localAudioMuted = false
        private set
    @Volatile var localVideoMuted = false
        private set
    @Volatile var previewView: TXCloudVideoView? = null
        private set
    @Volatile var volumeIntervalMs = 0
        private set
    val remoteViews: MutableMap<String, TXCloudVideoView> = java.util.concurrent.ConcurrentHashMap()
    val sentCustomMessages = CopyOnWriteArrayList<SentCustomMessage>()

    fun addListener(listener: TRTCCloudListener) {
        listeners += listener
    }

    fun removeListener(listener: TRTCCloudListener) {
        listeners -= listener
    }

    fun enterRoom(params: TRTCCloudDef.TRTCParams, scene: Int) {
        val valid = params.sdkAppId > 0 && !params.userId.isNullOrBlank() &&
            !params.userSig.isNullOrBlank() && !params.strRoomId.isNullOrBlank()
        val started = System.currentTimeMillis()
        if (valid) enteredRoom = params
        fire { it.onEnterRoom(if (valid) System.currentTimeMillis() - started else ERR_ENTER_ROOM_PARAM) }
    }

    fun exitRoom() {
        enteredRoom = null
        remoteViews.clear()
        fire { it.onExitRoom(0) }
    }

    fun startLocalAudio(quality: Int) {
        localAudioStarted = true
    }

    fun stopLocalAudio() {
        localAudioStarted = false
    }

    fun muteLocalAudio(mute: Boolean) {
        localAudioMuted = mute
    }

    fun muteLocalVideo(streamType: Int, mute: Boolean) {
        localVideoMuted = mute
    }

    fun startLocalPreview(frontCamera: Boolean, view: TXCloudVideoView) {
        if (deviceManager.isFrontCamera != frontCamera) deviceManager.switchCamera(frontCamera)
        previewView = view
    }

    fun stopLocalPreview() {
        previewView = null
    }

    fun enableAudioVolumeEvaluation(intervalMs: Int) {
        volumeIntervalMs = intervalMs
    }

    fun startRemoteView(userId: String, streamType: Int, view: TXCloudVideoView) {
        remoteViews[userId] = view
    }

    fun stopRemoteView(userId: String, streamType: Int) {
        remoteViews.remove(userId)
    }

    /**
     * This stub only checks that a room was entered; the real engine also limits the command id,
     * the data size and the reliable/ordered pairing.
     */
    fun sendCustomCmdMsg(cmdId: Int, data: ByteArray, reliable: Boolean, ordered: Boolean): Boolean {
        if (enteredRoom == null) return false
        sentCustomMessages += SentCustomMessage(cmdId, data.copyOf(), reliable, ordered)
        return true
    }

    /** Calls every listener on the main looper, as the engine does. */
    fun fire(callback: (TRTCCloudListener) -> Unit) {
        main.post { listeners.forEach(callback) }
    }

    companion object {
        const val ERR_ENTER_ROOM_PARAM = -3316L

        private var instance: TRTCCloud? = null

        @JvmStatic
        @Synchronized
        fun sharedInstance(context: Context): TRTCCloud = instance ?: TRTCCloud().also { instance = it }
    }
}
