/*
 * Declares the calls a host makes on a classroom client: setup and teardown, joining and leaving a
 * room, starting and ending a class, media and permission control over other users, the stage and
 * hand-raise flow, chat, and member loading. State comes back either as typed snapshots or as JSON
 * strings. Input from providers and the backend is fed in as JSON payloads. Outgoing work is
 * pulled by the host through the poll methods, and host and telemetry results go back as JSON
 * strings through the complete methods.
 */
package quarero

/**
 * Each call crosses into native code, so a failing call surfaces as QuareroException rather than a
 * return value; callers must catch it.
 */
interface QuareroClientInterface {
    fun init(config: InitConfig)

    fun shutdown()

    fun joinRoom(roomId: String, userId: String, displayName: String)

    fun leaveRoom()

    fun startClass()

    fun endClass()

    fun roomState(): RoomState

    fun classroomTimer(): ClassroomTimerSnapshot

    fun interactionPolicyJson(): String

    fun muteAudio(muted: Boolean)

    fun muteVideo(muted: Boolean)

    fun applyProviderEvent(domain: String, payloadJson: String)

    fun applyBackendJoin(payloadJson: String)

    /**
     * No callback is declared on this interface, so events reach the host only when it calls this
     * method.
     */
    fun pollEvents(): List<Event>

    fun sendWhiteboardSync(payloadJson: String)

    fun sendWhiteboardLiveStroke(payloadJson: String)

    fun completeHostEffect(resultJson: String)

    fun pollHostEffects(): List<String>

    fun flushTelemetry()

    fun completeTelemetryEffect(resultJson: String)

    fun pollTelemetryEffects(): List<String>

    fun grantMicrophonePermission(userId: String)

    fun revokeMicrophonePermission(userId: String)

    fun grantCameraPermission(userId: String)

    fun revokeCameraPermission(userId: String)

    fun grantWhiteboardPermission(userId: String)

    fun revokeWhiteboardPermission(userId: String)

    fun grantScreenSharePermission(userId: String)

    fun revokeScreenSharePermission(userId: String)

    fun revokeUserMessagePermission(userId: String)

    fun revokeAllMessagePermission()

    fun grantUserMessagePermission(userId: String)

    fun liftAllMessageMute()

    fun muteUserMicrophone(userId: String)

    fun muteUserCamera(userId: String)

    fun promptUserOpenMicrophone(userId: String)

    fun promptUserOpenCamera(userId: String)

    fun approveUserOnStage(userId: String)

    fun removeUserFromStage(userId: String)

    fun inviteUserOnStage(userId: String)

    fun rejectUserOnStage(userId: String)

    fun userRaiseHand()

    fun userCancelHand()

    fun userLeaveStage()

    fun sendImMessage(content: String)

    fun imMessages(): List<ImMessageSnapshot>

    fun loadMemberPermissions(userId: String)

    fun loadMembers(cursor: String)

    fun memberActionPolicyJson(userId: String): String

    fun dismissMediaOpenHint()

    fun mediaOpenHintJson(): String

    fun backendSnapshot(): BackendSnapshot

    /**
     * An empty companion object lets extension members be declared on
     * QuareroClientInterface.Companion.
     */
    companion object
}
