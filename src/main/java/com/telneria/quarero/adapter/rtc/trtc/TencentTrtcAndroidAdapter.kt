/*
 * Wraps the shared TRTCCloud instance for classroom calls. One listener, added at construction,
 * turns SDK callbacks into TrtcAdapterEvent, TrtcCustomMessage and TrtcAdapterError values
 * delivered through the options callbacks. classId, userId, entered and leavingClassId are shared
 * by the public calls and the listener and track the room lifecycle, including re-entry while a
 * room is still open. Device methods store preferred camera, microphone and speaker ids and apply
 * them before capture starts. destroy detaches the listener from the shared instance.
 */
package com.telneria.quarero.adapter.rtc.trtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

/**
 * Default command id used by sendCustomMessage.
 */
internal const val TRTC_WHITEBOARD_CMD_ID = 1

internal const val TRTC_CONTROL_CMD_ID = 2

/**
 * Payload size limit checked by sendCustomMessage.
 */
internal const val TRTC_MAX_CUSTOM_MESSAGE_BYTES = 1000

/** Creates a TRTC Android adapter with the given options. */
internal fun createTencentTrtcAndroidAdapter(
    context: Context,
    options: TencentTrtcAndroidAdapterOptions = TencentTrtcAndroidAdapterOptions(),
): TencentTrtcAndroidAdapter = TencentTrtcAndroidAdapter(context, options)

internal class TencentTrtcAndroidAdapter(
  context: Context,
  private val options: TencentTrtcAndroidAdapterOptions,
) {
  private val appContext = context.applicationContext
  // The SDK's shared instance, so any other user of it sees the same room and device state.
  private val trtc: TRTCCloud = TRTCCloud.sharedInstance(appContext)
  // Set by enterRoom before the SDK call and cleared by onExitRoom (unless a re-enter is pending)
  // or destroy.
  private var classId: String? = null
  private var userId: String? = null
  /** The room a re-enter left, until its onExitRoom arrives. */
  private var leavingClassId: String? = null
  // True only between a successful onEnterRoom and the next onExitRoom or destroy;
  // sendCustomMessage requires it.
  private var entered = false
  private var preferredCameraId: String? = null
  private var preferredMicrophoneId: String? = null
  private var preferredSpeakerId: String? = null
  // Makes stopLocalAudioPreview a no-op unless a preview was started.
  private var audioPreviewActive = false
  private var audioLevelListener: ((Int) -> Unit)? = null

  private val listener = object : TRTCCloudListener() {
    override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
      // Each callback goes through dispatchCallback, so exceptions from app code never reach the
      // SDK thread.
      dispatchCallback { options.onError(TrtcAdapterError(errCode, errMsg.orEmpty())) }
    }

    override fun onEnterRoom(result: Long) {
      // A negative result is reported as an error carrying that value as its code, and entered
      // stays false.
      if (result < 0) {
        dispatchCallback { options.onError(TrtcAdapterError(result.toInt(), "TRTC enterRoom failed")) }
        return
      }
      entered = true
      // If destroy cleared the ids meanwhile, entered is still set but no Entered event is sent.
      val room = classId ?: return
      val uid = userId ?: return
      dispatchCallback { options.onEvent(TrtcAdapterEvent.Entered(room, uid, result)) }
    }

    override fun onExitRoom(reason: Int) {
      // Captured before clearing so Exited still carries the room that was left; it may be null if
      // exit began without an enter. After a re-enter the new classId and userId stay.
      val room = leavingClassId ?: classId
      entered = false
      // Example: in room A, enterRoom(B) sets leavingClassId to A and classId to B. The later
      // onExitRoom then reports A and keeps B and its userId.
      if (leavingClassId == null) {
        classId = null
        userId = null
      }
      leavingClassId = null
      dispatchCallback { options.onEvent(TrtcAdapterEvent.Exited(room, reason)) }
    }

    override fun onRemoteUserEnterRoom(userId: String?) {
      val uid = userId?.takeIf { it.isNotBlank() } ?: return
      dispatchCallback { options.onEvent(TrtcAdapterEvent.RemoteUserEntered(uid)) }
    }

    override fun onRemoteUserLeaveRoom(userId: String?, reason: Int) {
      val uid = userId?.takeIf { it.isNotBlank() } ?: return
      dispatchCallback { options.onEvent(TrtcAdapterEvent.RemoteUserLeft(uid, reason)) }
    }

    override fun onUserAudioAvailable(userId: String?, available: Boolean) {
      val uid = userId?.takeIf { it.isNotBlank() } ?: return
      dispatchCallback { options.onEvent(TrtcAdapterEvent.RemoteAudioAvailable(uid, available)) }
    }

    override fun onUserVideoAvailable(userId: String?, available: Boolean) {
      val uid = userId?.takeIf { it.isNotBlank() } ?: return
      dispatchCallback { options.onEvent(TrtcAdapterEvent.RemoteVideoAvailable(uid, available)) }
    }

    override fun onRecvCustomCmdMsg(userId: String?, cmdId: Int, seq: Int, message: ByteArray?) {
      val uid = userId?.takeIf { it.isNotBlank() } ?: return
      // The copy gives the callback its own array, separate from the SDK's buffer; a sequence of
      // -1 is delivered as 4294967295.
      val bytes = message?.copyOf() ?: return
      // TRTC delivers the sequence as a signed int; expose it as an unsigned 32-bit value.
      dispatchCallback { options.onCustomMessage(TrtcCustomMessage(uid, cmdId, seq.toLong() and UINT32_MASK, bytes)) }
    }

    override fun onConnectionLost() {
      dispatchCallback { options.onEvent(TrtcAdapterEvent.ConnectionLost(true)) }
    }

    override fun onUserVoiceVolume(userVolumes: java.util.ArrayList<TRTCCloudDef.TRTCVolumeInfo>?, totalVolume: Int) {
      // This userId is the adapter's property. An entry with an empty id or this user's id is
      // taken, and a missing entry reports level 0.
      val info = userVolumes?.firstOrNull { it.userId.isNullOrEmpty() || it.userId == userId }
      dispatchCallback {
        audioLevelListener?.invoke(info?.volume ?: 0)
      }
    }
  }

  init {
    trtc.addListener(listener)
  }

  // Throws IllegalArgumentException for a non-integer sdkAppId or a blank classId, userId or
  // userSig. It always joins as anchor in the video-call scene.
  fun enterRoom(params: TrtcEnterParams) {
    val sdkAppId = params.sdkAppId.trim().toIntOrNull()
      ?: throw IllegalArgumentException("invalid sdkAppId: ${params.sdkAppId}")
    val room = requireText(params.classId, "classId")
    val uid = requireText(params.userId, "userId")
    val userSig = requireText(params.userSig, "userSig")
    // Re-entering first leaves the current room; its onExitRoom then keeps the new classId and
    // userId assigned right after.
    if (entered || classId != null) {
      exitRoom()
      leavingClassId = classId
    }
    classId = room
    userId = uid
    val vendorParams = TRTCCloudDef.TRTCParams().apply {
      this.sdkAppId = sdkAppId
      this.userId = uid
      this.userSig = userSig
      strRoomId = room
      role = TRTCCloudDef.TRTCRoleAnchor
    }
    trtc.enterRoom(vendorParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
  }

  // Only asks the SDK to leave; state is cleared later by onExitRoom.
  fun exitRoom() {
    if (classId == null) return
    trtc.exitRoom()
  }

  fun startLocalAudio() {
    applyPreferredMicrophone()
    trtc.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT)
  }

  fun stopLocalAudio() {
    trtc.stopLocalAudio()
  }

  fun startLocalVideo(view: TXCloudVideoView, frontCamera: Boolean = true) {
    applyPreferredCamera()
    // A stored camera preference overrides the frontCamera argument.
    val useFrontCamera = preferredCameraId?.let(::isFrontCamera) ?: frontCamera
    trtc.startLocalPreview(useFrontCamera, view)
  }

  fun stopLocalVideo() {
    trtc.stopLocalPreview()
  }

  // Only microphones come from the system; cameras and speakers are fixed two-entry lists.
  fun listMediaDevices(): TrtcMediaDeviceList =
    TrtcMediaDeviceList(
      cameras = fallbackCameras(),
      microphones = listMicrophones(),
      speakers = fallbackSpeakers(),
    )

  fun startLocalPreview(view: TXCloudVideoView, cameraId: String? = null) {
    if (!cameraId.isNullOrBlank()) preferredCameraId = cameraId
    applyPreferredCamera()
    // With no preference, isFrontCamera(null) is true, so the front camera is used.
    trtc.startLocalPreview(isFrontCamera(preferredCameraId), view)
  }

  fun stopLocalPreview() {
    trtc.stopLocalPreview()
  }

  fun startLocalAudioPreview(microphoneId: String? = null) {
    if (!microphoneId.isNullOrBlank()) preferredMicrophoneId = microphoneId
    applyPreferredMicrophone()
    trtc.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT)
    // Volume evaluation every 200 ms drives onUserVoiceVolume, which feeds audioLevelListener.
    trtc.enableAudioVolumeEvaluation(AUDIO_VOLUME_INTERVAL_MS)
    audioPreviewActive = true
  }

  fun stopLocalAudioPreview() {
    if (!audioPreviewActive) return
    trtc.enableAudioVolumeEvaluation(0)
    // Stops local capture even if startLocalAudio was also called.
    trtc.stopLocalAudio()
    audioPreviewActive = false
    // Resets any level meter to silence.
    audioLevelListener?.invoke(0)
  }

  fun setLocalAudioLevelListener(listener: ((Int) -> Unit)?) {
    audioLevelListener = listener
  }

  fun playTestTone() {
    applyPreferredSpeaker()
    // Creates a new generator per call and releases it on the main looper once the tone's duration
    // has passed; volume is on ToneGenerator's 0–100 scale.
    val tone = ToneGenerator(AudioManager.STREAM_MUSIC, TEST_TONE_VOLUME)
    tone.startTone(ToneGenerator.TONE_PROP_BEEP, TEST_TONE_DURATION_MS)
    Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, TEST_TONE_DURATION_MS.toLong())
  }

  // Blank ids keep the previous preference, and all three preferences are applied again even when
  // unchanged.
  fun setPreferredDevices(selection: TrtcDeviceSelection) {
    if (!selection.cameraId.isNullOrBlank()) preferredCameraId = selection.cameraId
    if (!selection.microphoneId.isNullOrBlank()) preferredMicrophoneId = selection.microphoneId
    if (!selection.speakerId.isNullOrBlank()) preferredSpeakerId = selection.speakerId
    applyPreferredCamera()
    applyPreferredMicrophone()
    applyPreferredSpeaker()
  }

  fun setLocalAudioMuted(muted: Boolean) {
    trtc.muteLocalAudio(muted)
  }

  fun setLocalVideoMuted(muted: Boolean) {
    trtc.muteLocalVideo(TRTCCloudDef.TRTC_STREAM_TYPE_BIG, muted)
  }

  fun startRemoteVideo(userId: String, view: TXCloudVideoView, streamType: Int = TRTCCloudDef.TRTC_STREAM_TYPE_BIG) {
    trtc.startRemoteView(requireText(userId, "userId"), streamType, view)
  }

  fun stopRemoteVideo(userId: String, streamType: Int = TRTCCloudDef.TRTC_STREAM_TYPE_BIG) {
    trtc.stopRemoteView(requireText(userId, "userId"), streamType)
  }

  // Requires an entered room, 1 to 1000 bytes and reliable equal to ordered; otherwise it throws
  // before the SDK is called. Returns the SDK's send result.
  fun sendCustomMessage(data: ByteArray, cmdId: Int = TRTC_WHITEBOARD_CMD_ID, reliable: Boolean = true, ordered: Boolean = true): Boolean {
    if (!entered) throw IllegalStateException("TRTC room is not entered")
    if (data.size !in 1..TRTC_MAX_CUSTOM_MESSAGE_BYTES) throw IllegalArgumentException("custom message must be 1..1000 bytes")
    if (reliable != ordered) throw IllegalArgumentException("TRTC requires reliable and ordered to have the same value")
    return trtc.sendCustomCmdMsg(cmdId, data, reliable, ordered)
  }

  fun destroy() {
    // State is cleared right here rather than in onExitRoom, because the listener is removed on
    // the next line.
    if (classId != null) trtc.exitRoom()
    trtc.removeListener(listener)
    classId = null
    userId = null
    entered = false
  }

  // Exceptions from app callbacks are discarded.
  private fun dispatchCallback(block: () -> Unit) {
    try {
      block()
    } catch (_: Exception) {
    }
  }

  // Returns the trimmed value; an empty or whitespace-only value throws IllegalArgumentException.
  private fun requireText(value: String, name: String): String {
    val trimmed = value.trim()
    require(trimmed.isNotEmpty()) { "$name is required" }
    return trimmed
  }

  // Lists microphone-type inputs labelled by product name, or by numeric id when the name is
  // blank. If none match, it falls back to a single "default" entry.
  private fun listMicrophones(): List<TrtcMediaDevice> {
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
      .orEmpty()
      .filter { it.isMicrophoneDevice() }
      .map { info ->
        TrtcMediaDevice(
          deviceId = info.id.toString(),
          label = info.productName?.toString()?.takeIf { it.isNotBlank() } ?: "${info.id}",
          kind = KIND_MICROPHONE,
        )
      }
      .filter { it.deviceId.isNotBlank() }
    return devices.ifEmpty { fallbackMicrophones() }
  }

  private fun AudioDeviceInfo.isMicrophoneDevice(): Boolean =
    when (type) {
      AudioDeviceInfo.TYPE_BUILTIN_MIC,
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_TELEPHONY,
      AudioDeviceInfo.TYPE_USB_DEVICE,
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      AudioDeviceInfo.TYPE_BLE_HEADSET -> true
      else -> false
    }

  private fun fallbackCameras(): List<TrtcMediaDevice> =
    listOf(
      TrtcMediaDevice(deviceId = CAMERA_ID_FRONT, label = CAMERA_LABEL_FRONT, kind = KIND_CAMERA),
      TrtcMediaDevice(deviceId = CAMERA_ID_BACK, label = CAMERA_LABEL_BACK, kind = KIND_CAMERA),
    )

  private fun fallbackMicrophones(): List<TrtcMediaDevice> =
    listOf(TrtcMediaDevice(deviceId = MICROPHONE_ID_DEFAULT, label = MICROPHONE_LABEL_DEFAULT, kind = KIND_MICROPHONE))

  private fun fallbackSpeakers(): List<TrtcMediaDevice> =
    listOf(
      TrtcMediaDevice(deviceId = SPEAKER_ID_SPEAKERPHONE, label = SPEAKER_LABEL_SPEAKERPHONE, kind = KIND_SPEAKER),
      TrtcMediaDevice(deviceId = SPEAKER_ID_EARPIECE, label = SPEAKER_LABEL_EARPIECE, kind = KIND_SPEAKER),
    )

  // The SDK distinguishes only front and back cameras, and it switches only when its current
  // camera differs from the preference.
  private fun applyPreferredCamera() {
    val cameraId = preferredCameraId ?: return
    val deviceManager = trtc.deviceManager
    val shouldUseFront = isFrontCamera(cameraId)
    if (deviceManager.isFrontCamera != shouldUseFront) {
      deviceManager.switchCamera(shouldUseFront)
    }
  }

  private fun applyPreferredMicrophone() {
    val deviceId = preferredMicrophoneId ?: return
    if (deviceId == MICROPHONE_ID_DEFAULT) return
    // Communication-device routing needs Android 12 (API 31); older versions and the "default" id
    // keep the current routing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Communication devices are checked first, then all inputs, whose communication device of the
    // same type is used; an unknown id or an input with no such device leaves routing unchanged.
    val device = audioManager.availableCommunicationDevices.firstOrNull { it.id.toString() == deviceId }
      ?: audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id.toString() == deviceId }
        ?.let { input -> audioManager.availableCommunicationDevices.firstOrNull { it.type == input.type } }
      ?: return
    audioManager.setCommunicationDevice(device)
  }

  private fun applyPreferredSpeaker() {
    val deviceId = preferredSpeakerId ?: return
    // A blank id, or one containing "speaker" in any case, routes to speakerphone; every other id
    // routes to earpiece.
    val route = if (isSpeakerphone(deviceId)) TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone else TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece
    trtc.deviceManager.setAudioRoute(route)
  }

  // Null, blank, "front" or any id containing "front" in any case counts as front, for example
  // "FRONT-1"; every other id means back.
  private fun isFrontCamera(deviceId: String?): Boolean =
    deviceId.isNullOrBlank() || deviceId == CAMERA_ID_FRONT || deviceId.contains(CAMERA_HINT_FRONT, ignoreCase = true)

  private fun isSpeakerphone(deviceId: String?): Boolean =
    deviceId.isNullOrBlank() || deviceId == SPEAKER_ID_SPEAKERPHONE || deviceId.contains(SPEAKER_HINT_SPEAKERPHONE, ignoreCase = true)

  private companion object {
    // Masks a sign-extended Int back to its unsigned 32-bit value.
    const val UINT32_MASK = 0xffffffffL
    const val KIND_CAMERA = "camera"
    const val KIND_MICROPHONE = "microphone"
    const val KIND_SPEAKER = "speaker"
    const val CAMERA_ID_FRONT = "front"
    const val CAMERA_ID_BACK = "back"
    const val CAMERA_LABEL_FRONT = "Front Camera"
    const val CAMERA_LABEL_BACK = "Back Camera"
    const val CAMERA_HINT_FRONT = "front"
    const val MICROPHONE_ID_DEFAULT = "default"
    const val MICROPHONE_LABEL_DEFAULT = "Microphone"
    const val SPEAKER_ID_SPEAKERPHONE = "speakerphone"
    const val SPEAKER_ID_EARPIECE = "earpiece"
    const val SPEAKER_HINT_SPEAKERPHONE = "speaker"
    const val SPEAKER_LABEL_SPEAKERPHONE = "Speaker"
    const val SPEAKER_LABEL_EARPIECE = "Earpiece"
    const val AUDIO_VOLUME_INTERVAL_MS = 200
    const val TEST_TONE_DURATION_MS = 800
    const val TEST_TONE_VOLUME = 80
  }
}
