/*
 * Runs a native core client under one reentrant lock and turns what the core asks for into work on
 * the IM, RTC and whiteboard adapters. Every public command goes through core(), which calls the
 * client and then drains. Adapter callbacks never touch the core directly: they queue (domain,
 * JSON) pairs that a single worker thread drains under the same lock. Each drain pass applies
 * queued provider reports, runs and completes host and telemetry effects, and routes core events
 * to listeners or adapters, repeating until a pass finds nothing. The expected call order is
 * initialize, enterClassroom, commands, leaveClassroom, then destroy.
 */
package com.telneria.quarero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import com.telneria.quarero.adapter.im.openim.AdapterTokens
import com.telneria.quarero.adapter.im.openim.OpenImAndroidAdapter
import com.telneria.quarero.adapter.im.openim.OpenImAndroidAdapterOptions
import com.telneria.quarero.adapter.im.openim.OpenImLoginParams
import com.telneria.quarero.adapter.im.openim.createOpenImAndroidAdapter
import com.telneria.quarero.adapter.im.openim.parseSignalEnvelope
import com.telneria.quarero.adapter.im.openim.preloadOpenImNative
import com.telneria.quarero.adapter.rtc.trtc.TRTC_WHITEBOARD_CMD_ID
import com.telneria.quarero.adapter.rtc.trtc.TencentTrtcAndroidAdapter
import com.telneria.quarero.adapter.rtc.trtc.TencentTrtcAndroidAdapterOptions
import com.telneria.quarero.adapter.rtc.trtc.TrtcAdapterError
import com.telneria.quarero.adapter.rtc.trtc.TrtcAdapterEvent
import com.telneria.quarero.adapter.rtc.trtc.TrtcDeviceSelection
import com.telneria.quarero.adapter.rtc.trtc.TrtcEnterParams
import com.telneria.quarero.adapter.rtc.trtc.TrtcMediaDevice
import com.telneria.quarero.adapter.rtc.trtc.createTencentTrtcAndroidAdapter
import com.telneria.quarero.adapter.whiteboard.eduskit.EduskitWhiteboardSyncAdapter
import com.tencent.rtmp.ui.TXCloudVideoView
import io.drawskit.DrawsKitImTransport
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject
import quarero.ErrorCode
import quarero.Event
import quarero.InitConfig
import quarero.QuareroClient
import quarero.QuareroEventKind
import quarero.QuareroException
import quarero.RoomPhase

/**
 * The SDK's one public entry: it owns the core client and the IM, RTC and whiteboard adapters,
 * runs the core's effects and routes its events. Calls may block on the IM SDK, so make them off
 * the main thread; listeners are called on the thread that drained the core.
 */
class QuareRo(context: Context, private val options: QuareRoCreateOptions) {
    private val client = QuareroClient()
    private val telemetry = TelemetryHost(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Reentrant because a core call can lead to another one on the same thread while the lock is
     * held. For example, drain calls snapshot(), which goes through core() again.
     */
    private val lock = ReentrantLock()
    /**
     * Filled from adapter callback threads without taking the lock, and emptied only inside drain
     * while the lock is held.
     */
    private val providerEvents = ConcurrentLinkedQueue<Pair<String, String>>()
    /**
     * One daemon thread, so queued drains run one at a time and the thread does not keep the
     * process alive.
     */
    private val providerWorker = Executors.newSingleThreadExecutor { Thread(it, "quarero-provider").apply { isDaemon = true } }
    private val whiteboard = EduskitWhiteboardSyncAdapter()
    private val im: OpenImAndroidAdapter
    private val rtc: TencentTrtcAndroidAdapter
    /**
     * Set while a drain loop runs, so a drain entered again on the same thread returns at once.
     * The outer loop then picks up whatever the inner call queued.
     */
    private var draining = false
    /**
     * Counts drains that routed at least one event, and is stamped into each snapshot so listeners
     * can order them.
     */
    private var generation = 0L
    /**
     * Replaced by initialize and enterClassroom; runJoin headers and coursewareManifest read the
     * current values.
     */
    private var backendUrl = options.backendUrl
    private var userToken = options.userToken
    /**
     * Written during a drain, which may run on the provider worker, and read by caller threads.
     * enterClassroom reads joinInfo, joinFailure and lastError right after its joinRoom drain to
     * decide its result.
     */
    @Volatile private var join: JoinHttpClient.JoinPayload? = null
    @Volatile private var joinInfo: JoinSuccessInfo? = null
    @Volatile private var joinFailure: SdkError? = null
    @Volatile private var lastError: SdkError? = null

    /** Called with every error the SDK reports outside a call's own result. */
    val errorListeners: MutableList<(SdkError) -> Unit> = CopyOnWriteArrayList()
    /**
     * Copy-on-write lists, so the app can add or remove listeners from any thread while a drain is
     * iterating them.
     */
    val joinProgressListeners: MutableList<(JoinProgress) -> Unit> = CopyOnWriteArrayList()
    val myStageStatusListeners: MutableList<(MyStageStatus) -> Unit> = CopyOnWriteArrayList()
    val mediaOpenHintListeners: MutableList<(MediaOpenHint) -> Unit> = CopyOnWriteArrayList()
    val userPermissionListeners: MutableList<(UserPermission) -> Unit> = CopyOnWriteArrayList()
    val imMessageListeners: MutableList<(ImMessage) -> Unit> = CopyOnWriteArrayList()
    val whiteboardSyncReloadListeners: MutableList<(WhiteboardSyncReloadRequest) -> Unit> = CopyOnWriteArrayList()
    val whiteboardRecoveryListeners: MutableList<(WhiteboardRecoveryRequest) -> Unit> = CopyOnWriteArrayList()
    val snapshotListeners: MutableList<(SdkSnapshot) -> Unit> = CopyOnWriteArrayList()

    /** The transport the app's DrawsKit board sends through and listens on. */
    val whiteboardTransport: DrawsKitImTransport
        get() = whiteboard.transport

    init {
        preloadOpenImNative()
        // Each IM callback is converted to a JSON payload and queued through provider(), so the
        // core sees it only under the lock. IM errors skip the queue and go straight to
        // errorListeners.
        im = createOpenImAndroidAdapter(
            context,
            OpenImAndroidAdapterOptions(
                onSignal = { provider("im", JSONObject().put("type", "signal").put("signal", JSONObject(classroomImEnvelopeToJson(it)))) },
                onMessage = {
                    provider("im", JSONObject().put("type", "message").put("id", it.id).put("senderId", it.senderId).put("content", it.content).put("sentAt", it.sentAt))
                },
                onError = { emitError(SdkError(SdkErrorCode.IM_PROVIDER_ERROR, it.message)) },
                onConnection = { provider("im", JSONObject().put("type", "connection").put("status", it)) },
            ),
        )
        // Custom message bytes are decoded as UTF-8 before queueing. Adapter errors go through
        // RtcErrorForwarder to emitRtcError rather than into the core.
        rtc = createTencentTrtcAndroidAdapter(
            context,
            TencentTrtcAndroidAdapterOptions(
                onEvent = ::rtcEvent,
                onCustomMessage = {
                    provider("rtc", JSONObject().put("type", "custom_message").put("cmdId", it.cmdId).put("userId", it.userId).put("data", String(it.data, Charsets.UTF_8)))
                },
                onError = RtcErrorForwarder(this),
            ),
        )
        // Points the whiteboard transport's outgoing sends at the core. leaveClassroom repeats
        // this after clearing the board.
        bindWhiteboard()
    }

    // ── lifecycle ───────────────────────────────────────────────────────────

    fun initialize(config: InitializeConfig = InitializeConfig()) {
        // Values in config take precedence over the creation options. The resolved backend URL is
        // kept for later join requests and manifest fetches.
        backendUrl = config.backendUrl ?: options.backendUrl
        options.telemetryUrl?.let { telemetry.ingestEndpoint = it }
        core {
            init(
                InitConfig(
                    appId = config.appId ?: options.appId,
                    backendBaseUrl = backendUrl,
                    rtcProvider = "trtc",
                    imProvider = "openim",
                    liveProvider = "none",
                    whiteboardProvider = "eduskit",
                    userToken = options.userToken,
                    deviceId = telemetry.deviceId,
                    platform = telemetry.platform,
                    sdkVersion = telemetry.sdkVersion,
                    appVersion = options.appVersion,
                ),
            )
        }
    }

    /**
     * Clears the outcome of any earlier attempt and then calls joinRoom. The drain inside core()
     * runs the resulting host effects synchronously, so runJoin fills joinInfo before the call
     * returns. A refusal stored in joinFailure is thrown first. Otherwise, a missing joinInfo or a
     * room phase other than IN_ROOM throws the last routed ERROR event, or JOIN_ABORTED with an
     * empty message if no error was routed.
     */
    fun enterClassroom(params: EnterClassroomParams): JoinSuccessInfo {
        // A token given here replaces the current one for later Authorization headers and manifest
        // fetches.
        params.userToken?.let { userToken = it }
        joinFailure = null
        lastError = null
        joinInfo = null
        core { joinRoom(params.classroomId, params.userId, params.displayName) }
        joinFailure?.let { throw it }
        val info = joinInfo
        if (info == null || core { roomState() }.phase != RoomPhase.IN_ROOM) {
            throw lastError ?: SdkError(SdkErrorCode.JOIN_ABORTED, "")
        }
        return info
    }

    fun leaveClassroom() {
        // Leaving and flushing share one locked call, so the effects of both are drained before
        // the join state below is cleared.
        core {
            leaveRoom()
            flushTelemetry()
        }
        join = null
        joinInfo = null
        whiteboard.clear()
        // Re-binds the core senders to the board after the clear.
        bindWhiteboard()
    }

    fun destroy() {
        // Leaves only while a join payload is held, and ignores a failed leave so the rest of the
        // teardown still runs. The core is shut down before the adapters are destroyed and the
        // worker stopped, and the client is closed last.
        if (join != null) runCatching { leaveClassroom() }
        flushTelemetry()
        runCatching { core { shutdown() } }
        im.destroy()
        rtc.destroy()
        whiteboard.clear()
        providerWorker.shutdown()
        client.close()
    }

    // ── state ───────────────────────────────────────────────────────────────

    fun snapshot(): SdkSnapshot = core {
        // Backend snapshot, room state and timer are read in one locked call, so they describe the
        // same moment.
        val backend = backendSnapshot()
        val room = roomState()
        val timer = classroomTimer()
        // Display names come only from loaded members, so a stage or raised-hand user missing from
        // members gets a null name. A duplicate userId keeps its last name.
        val names = backend.members.associate { it.userId to it.displayName }
        SdkSnapshot(
            generation = generation,
            localStream = StreamInfo(room.userId ?: "local", room.localAudioMuted, room.localVideoMuted),
            classInfo = backend.classroomId?.let {
                ClassInfo(
                    classroomId = it,
                    phase = ClassPhase.valueOf(backend.classPhase.name),
                    lifecycleStatus = ClassroomLifecycleStatus.valueOf(backend.lifecycleStatus.name),
                    title = backend.classroomTitle,
                    timerMode = ClassroomTimerMode.valueOf(timer.mode.name),
                    timerSeconds = timer.seconds?.toLong(),
                )
            },
            interactionPolicy = parsePolicies(interactionPolicyJson()),
            onStageUsers = backend.onStageUserIds.map { StageUser(it, names[it], onStage = true) },
            raisedHandUsers = backend.raisedHandUserIds.map { StageUser(it, names[it], onStage = false) },
            members = backend.members.map { ClassroomMember(it.userId, it.role, it.stageStatus, it.joinedAt, it.displayName, it.avatarUrl) },
            memberCount = backend.memberCount.toInt(),
            membersNextCursor = backend.membersNextCursor,
            imMessages = imMessages().map { ImMessage(it.id, it.senderId, it.content, it.sentAt.toLong()) },
            bindableRemoteVideoUserIds = room.remoteVideoUserIds.toSet(),
            localVideoBindable = room.phase == RoomPhase.IN_ROOM && !room.localVideoMuted,
            needLive = backend.needLive,
        )
    }

    fun mediaOpenHint(): MediaOpenHint = toMediaOpenHint(JSONObject(core { mediaOpenHintJson() }))

    /**
     * The cursor is a message id, and the page starts just after it. Example: ids [a, b, c, d],
     * cursor "b", limit 1 gives after = 2 and returns [c]. An unknown cursor yields -1 + 1 = 0, so
     * the page starts from the beginning. No limit returns the rest of the list.
     */
    fun imMessages(options: ImMessageListOptions = ImMessageListOptions()): List<ImMessage> {
        val all = core { imMessages() }.map { ImMessage(it.id, it.senderId, it.content, it.sentAt.toLong()) }
        val after = options.cursor?.let { cursor -> all.indexOfFirst { it.id == cursor } + 1 } ?: 0
        return all.drop(after).take(options.limit ?: all.size)
    }

    fun memberActionPolicy(userId: String): List<ActionAvailability> = parsePolicies(core { memberActionPolicyJson(userId) })

    /**
     * Null when no join payload is held or the payload carries no whiteboard section.
     */
    fun whiteboardCredentials(): WhiteboardCredentials? =
        join?.whiteboard?.let { WhiteboardCredentials(it.appId, it.roomId, it.userId, it.token, it.role, it.expiresAt) }

    fun coursewares(): List<Courseware> = join?.coursewares.orEmpty()

    /**
     * Needs both a current classroom and a user token. The HTTP fetch runs synchronously on the
     * caller's thread without taking the lock.
     */
    fun coursewareManifest(coursewareId: String): String {
        val classroomId = join?.classroom?.classroomId ?: throw SdkError(SdkErrorCode.INVALID_STATE, "not in a classroom")
        val token = userToken ?: throw SdkError(SdkErrorCode.INVALID_STATE, "no user token")
        return JoinHttpClient.fetchCoursewareManifest(backendUrl, token, classroomId, coursewareId)
    }

    // ── commands ────────────────────────────────────────────────────────────

    fun startClass() = core { startClass() }
    fun endClass() = core { endClass() }
    fun muteAudio(muted: Boolean) = core { muteAudio(muted) }
    fun muteVideo(muted: Boolean) = core { muteVideo(muted) }
    fun grantMicrophonePermission(userId: String) = core { grantMicrophonePermission(userId) }
    fun revokeMicrophonePermission(userId: String) = core { revokeMicrophonePermission(userId) }
    fun grantCameraPermission(userId: String) = core { grantCameraPermission(userId) }
    fun revokeCameraPermission(userId: String) = core { revokeCameraPermission(userId) }
    fun grantWhiteboardPermission(userId: String) = core { grantWhiteboardPermission(userId) }
    fun revokeWhiteboardPermission(userId: String) = core { revokeWhiteboardPermission(userId) }
    fun grantScreenSharePermission(userId: String) = core { grantScreenSharePermission(userId) }
    fun revokeScreenSharePermission(userId: String) = core { revokeScreenSharePermission(userId) }
    fun grantUserMessagePermission(userId: String) = core { grantUserMessagePermission(userId) }
    fun revokeUserMessagePermission(userId: String) = core { revokeUserMessagePermission(userId) }
    fun revokeAllMessagePermission() = core { revokeAllMessagePermission() }
    fun liftAllMessageMute() = core { liftAllMessageMute() }
    fun muteUserMicrophone(userId: String) = core { muteUserMicrophone(userId) }
    fun muteUserCamera(userId: String) = core { muteUserCamera(userId) }
    fun promptUserOpenMicrophone(userId: String) = core { promptUserOpenMicrophone(userId) }
    fun promptUserOpenCamera(userId: String) = core { promptUserOpenCamera(userId) }
    fun approveUserOnStage(userId: String) = core { approveUserOnStage(userId) }
    fun rejectUserOnStage(userId: String) = core { rejectUserOnStage(userId) }
    fun inviteUserOnStage(userId: String) = core { inviteUserOnStage(userId) }
    fun removeUserFromStage(userId: String) = core { removeUserFromStage(userId) }
    fun userRaiseHand() = core { userRaiseHand() }
    fun userCancelHand() = core { userCancelHand() }
    fun userLeaveStage() = core { userLeaveStage() }
    fun sendImMessage(content: String) = core { sendImMessage(content) }
    fun loadMembers(cursor: String) = core { loadMembers(cursor) }
    fun loadMemberPermissions(userId: String) = core { loadMemberPermissions(userId) }
    fun dismissMediaOpenHint() = core { dismissMediaOpenHint() }
    fun flushTelemetry() = core { flushTelemetry() }

    // ── devices and video ───────────────────────────────────────────────────

    fun mediaDevices(): MediaDeviceList =
        rtc.listMediaDevices().let { MediaDeviceList(it.cameras.map(::toMediaDevice), it.microphones.map(::toMediaDevice), it.speakers.map(::toMediaDevice)) }

    fun setPreferredDevices(selection: DeviceCheckSelection) =
        rtc.setPreferredDevices(TrtcDeviceSelection(selection.cameraId, selection.microphoneId, selection.speakerId))

    /**
     * Rendering calls are deferred through whenReady and wrap the TextureView in a
     * TXCloudVideoView.
     */
    fun startLocalPreview(view: TextureView, cameraId: String? = null) = whenReady(view) { rtc.startLocalPreview(TXCloudVideoView(view), cameraId) }
    fun stopLocalPreview() = rtc.stopLocalPreview()
    fun startLocalAudioPreview(microphoneId: String? = null) = rtc.startLocalAudioPreview(microphoneId)
    fun stopLocalAudioPreview() = rtc.stopLocalAudioPreview()
    fun setLocalAudioLevelListener(listener: ((Int) -> Unit)?) = rtc.setLocalAudioLevelListener(listener)
    fun playTestTone() = rtc.playTestTone()
    fun bindLocalVideo(view: TextureView) = whenReady(view) { rtc.startLocalVideo(TXCloudVideoView(view)) }
    fun bindRemoteVideo(userId: String, view: TextureView) = whenReady(view) { rtc.startRemoteVideo(userId, TXCloudVideoView(view)) }
    fun unbindRemoteVideo(userId: String) = rtc.stopRemoteVideo(userId)

    /**
     * Internal so RtcErrorForwarder can reach it. RTC errors go to listeners directly and are
     * never recorded in lastError.
     */
    internal fun emitRtcError(error: TrtcAdapterError) {
        val sdkError = SdkError(SdkErrorCode.RTC_PROVIDER_ERROR, error.message)
        errorListeners.forEach { it.invoke(sdkError) }
    }

    // ── the core and its effects ────────────────────────────────────────────

    /** Runs one core call, drains what it caused, and throws a core failure as [SdkError]. */
    private fun <T> core(block: QuareroClient.() -> T): T = lock.withLock {
        // The drain sits in finally, so effects and events queued before a failure are still
        // handled before the converted error is thrown.
        try {
            client.block()
        } catch (failure: QuareroException) {
            throw failure.toSdkError()
        } finally {
            drain()
        }
    }

    private fun provider(domain: String, payload: JSONObject) {
        providerEvents.add(domain to payload.toString())
        // Each queued report schedules one drain on the worker. A caller's core() may drain the
        // report first, in which case the worker's drain finds the queue empty.
        providerWorker.execute { lock.withLock { drain() } }
    }

    private fun drain() {
        if (draining) return
        draining = true
        var changed = false
        try {
            // Provider reports, host effects, telemetry effects and events are handled in that
            // order. Completing an effect or applying a report may queue more work, so the loop
            // repeats until one whole pass handles nothing.
            do {
                var progressed = false
                while (true) {
                    val (domain, payload) = providerEvents.poll() ?: break
                    progressed = true
                    // A report the core rejects is handed to errorListeners, and draining
                    // continues with the next one.
                    report { client.applyProviderEvent(domain, payload) }
                }
                for (effect in client.pollHostEffects()) {
                    progressed = true
                    runHostEffect(JSONObject(effect))
                }
                for (effect in client.pollTelemetryEffects()) {
                    progressed = true
                    runTelemetryEffect(JSONObject(effect))
                }
                for (event in client.pollEvents()) {
                    progressed = true
                    changed = true
                    report { route(event) }
                }
            } while (progressed)
        } finally {
            draining = false
        }
        // Runs after the guard is reset, because snapshot() goes through core() and drains again.
        // A failed snapshot is swallowed, but the generation is still bumped.
        if (changed) {
            generation += 1
            runCatching { snapshot() }.onSuccess { snapshot -> snapshotListeners.forEach { it(snapshot) } }
        }
    }

    /**
     * Every effect is answered by its id with ok true or false. An HTTP failure also carries its
     * status code. An unknown type is answered ok without doing anything.
     */
    private fun runHostEffect(effect: JSONObject) {
        val result = JSONObject().put("id", effect.getString("id"))
        try {
            when (effect.getString("type")) {
                "http" -> runJoin(effect)
                "im_login" -> {
                    // Login and group join share one effect, so a failed login skips the join and
                    // the effect is reported not ok.
                    im.login(OpenImLoginParams(effect.getString("apiAddr"), effect.getString("wsAddr"), platformId = AdapterTokens.PLATFORM_ANDROID, userId = effect.getString("userId"), token = effect.getString("token")))
                    im.joinClassroomGroup(effect.getString("classroomId"))
                }
                "rtc_enter" -> rtc.enterRoom(TrtcEnterParams(effect.getString("sdkAppId"), effect.getString("userId"), effect.getString("userSig"), effect.getString("classId")))
                "im_logout" -> im.logout()
                "rtc_exit" -> rtc.exitRoom()
            }
            result.put("ok", true)
        } catch (failure: HostHttpFailure) {
            result.put("ok", false).put("status", failure.statusCode).put("error", failure.message)
        } catch (refused: QuareroException) {
            // The core refused the join and dropped its effect, so there is nothing to complete.
            joinFailure = refused.toSdkError()
            return
        } catch (failure: Exception) {
            result.put("ok", false).put("error", failure.message ?: failure.toString())
        }
        report { client.completeHostEffect(result.toString()) }
    }

    /**
     * Headers arrive as [name, value] pairs. An Authorization value is replaced with "Bearer
     * <token>" when a user token is known; otherwise the core's value is kept.
     */
    private fun runJoin(effect: JSONObject) {
        val headerArray = effect.optJSONArray("headers") ?: JSONArray()
        val headers = (0 until headerArray.length()).map { index ->
            val pair = headerArray.getJSONArray(index)
            val name = pair.getString(0)
            name to if (name == "Authorization" && userToken != null) "Bearer $userToken" else pair.getString(1)
        }
        // A body that is missing or JSON null is sent as no body.
        val body = if (effect.isNull("body")) null else effect.optString("body")
        val payload = JoinHttpClient.parseJoinEffect(JoinHttpClient.executeEffect(effect.getString("method"), effect.getString("url"), headers, body))
        // Applied to the core before anything is stored, so a refusal from applyBackendJoin leaves
        // join and joinInfo unset.
        client.applyBackendJoin(payload.rawDataJson)
        join = payload
        joinInfo = payload.toJoinSuccessInfo()
        payload.telemetryIngestUrl?.let { telemetry.ingestEndpoint = it }
    }

    private fun runTelemetryEffect(effect: JSONObject) {
        val result = JSONObject().put("id", effect.getString("id"))
        try {
            // A null result is sent as JSON null, so the completion always has a value field when
            // ok.
            result.put("ok", true).put("value", telemetry.execute(effect) ?: JSONObject.NULL)
        } catch (failure: Exception) {
            result.put("ok", false).put("error", failure.message ?: failure.toString())
        }
        // Unlike host effects, this completion is not wrapped in report, so a failure here
        // propagates out of drain.
        client.completeTelemetryEffect(result.toString())
    }

    private fun route(event: Event) {
        // The payload is parsed only for the kinds that need it. A missing payload becomes "",
        // which fails to parse, and report then emits it as a PROVIDER_ERROR.
        val payload = event.payloadJson.orEmpty()
        val json = { JSONObject(payload) }
        when (event.kind) {
            QuareroEventKind.JOIN_PROGRESS_CHANGED -> json().let {
                val progress = JoinProgress(
                    JoinPhase.fromWire(it.optString("phase")),
                    DomainState.fromWire(it.optString("im")),
                    DomainState.fromWire(it.optString("whiteboard")),
                    DomainState.fromWire(it.optString("rtc")),
                )
                joinProgressListeners.forEach { listener -> listener(progress) }
            }
            QuareroEventKind.MY_STAGE_STATUS_CHANGED -> json().let {
                // handRaised is null when the key is absent, rather than false.
                val status = MyStageStatus(it.optBoolean("onStage"), if (it.has("handRaised")) it.optBoolean("handRaised") else null)
                myStageStatusListeners.forEach { listener -> listener(status) }
            }
            QuareroEventKind.MEDIA_OPEN_HINT_CHANGED -> toMediaOpenHint(json()).let { hint -> mediaOpenHintListeners.forEach { it(hint) } }
            QuareroEventKind.USER_PERMISSIONS_CHANGED -> json().let {
                // A key that is absent or JSON null gives null, not false.
                fun flag(key: String) = if (it.isNull(key)) null else it.optBoolean(key)
                val permission = UserPermission(it.getString("userId"), flag("canUseMicrophone"), flag("canUseCamera"), flag("canSendMessage"), flag("canUseWhiteboard"), flag("canScreenShare"))
                userPermissionListeners.forEach { listener -> listener(permission) }
            }
            // A null muted value is treated as unmuted.
            QuareroEventKind.LOCAL_AUDIO_MUTED -> rtc.setLocalAudioMuted(event.muted == true)
            QuareroEventKind.LOCAL_VIDEO_MUTED -> rtc.setLocalVideoMuted(event.muted == true)
            QuareroEventKind.TEACHER_MUTED_MY_MICROPHONE -> rtc.setLocalAudioMuted(true)
            QuareroEventKind.TEACHER_MUTED_MY_CAMERA -> rtc.setLocalVideoMuted(true)
            QuareroEventKind.WHITEBOARD_SYNC_OUTBOUND -> {
                // A malformed envelope throws; report hands the error to errorListeners and the
                // signal is not sent.
                val envelope = parseSignalEnvelope(payload) ?: throw SdkError(SdkErrorCode.WHITEBOARD_PROVIDER_ERROR, "invalid whiteboard signal")
                im.sendClassroomSignal(envelope)
            }
            QuareroEventKind.WHITEBOARD_LIVE_STROKE_OUTBOUND -> rtc.sendCustomMessage(payload.toByteArray(Charsets.UTF_8), TRTC_WHITEBOARD_CMD_ID)
            QuareroEventKind.WHITEBOARD_SYNC_RECEIVED -> whiteboard.receiveSync(payload)
            QuareroEventKind.WHITEBOARD_LIVE_STROKE_RECEIVED -> whiteboard.receiveLiveStroke(payload)
            QuareroEventKind.WHITEBOARD_SYNC_RELOAD_REQUESTED -> json().let {
                val request = WhiteboardSyncReloadRequest(it.getString("coursewareId"), it.getLong("serverSeq"))
                whiteboardSyncReloadListeners.forEach { listener -> listener(request) }
            }
            QuareroEventKind.WHITEBOARD_RECOVERY_REQUESTED -> json().let {
                val request = WhiteboardRecoveryRequest(it.getString("roomId"), it.getLong("generation"))
                whiteboardRecoveryListeners.forEach { listener -> listener(request) }
            }
            QuareroEventKind.IM_MESSAGE_OUTBOUND -> im.sendTextMessage(json().getString("content"))
            QuareroEventKind.IM_MESSAGE_RECEIVED -> json().let {
                // sentAt is null when the key is absent.
                val message = ImMessage(it.getString("id"), it.getString("senderId"), it.getString("content"), if (it.has("sentAt")) it.getLong("sentAt") else null)
                imMessageListeners.forEach { listener -> listener(message) }
            }
            QuareroEventKind.ERROR -> event.error?.let { error ->
                val sdkError = SdkError(toSdkErrorCode(error.code), error.message)
                // Also kept for enterClassroom, which throws it when the join does not reach
                // IN_ROOM.
                lastError = sdkError
                emitError(sdkError)
            }
            else -> Unit
        }
    }

    private fun rtcEvent(event: TrtcAdapterEvent) {
        // Only these four event types reach the core; any other type is dropped without queueing.
        val payload = when (event) {
            is TrtcAdapterEvent.Entered -> JSONObject().put("type", "entered")
            is TrtcAdapterEvent.Exited -> JSONObject().put("type", "exited")
            is TrtcAdapterEvent.RemoteVideoAvailable ->
                JSONObject().put("type", "remote_video_available").put("userId", event.userId).put("available", event.available)
            is TrtcAdapterEvent.ConnectionLost -> JSONObject().put("type", "connection_lost")
            else -> return
        }
        provider("rtc", payload)
    }

    private fun bindWhiteboard() {
        // Outgoing sync and live-stroke payloads enter the core under the lock. A send failure is
        // posted to the main looper, so its notifier runs on the main thread.
        whiteboard.bindSender(
            { payload -> core { sendWhiteboardSync(payload) } },
            { payload -> core { sendWhiteboardLiveStroke(payload) } },
            { failure ->
                val notifier = WhiteboardSendFailureNotifier(this, SdkError(SdkErrorCode.WHITEBOARD_PROVIDER_ERROR, failure.message.orEmpty()))
                main.post { notifier() }
            },
        )
    }

    /** Hands a failure of the SDK's own work (not of the caller's call) to [errorListeners]. */
    private fun report(block: () -> Unit) {
        // A QuareroException is converted and an SdkError passes through unchanged. Any other
        // exception becomes PROVIDER_ERROR with its message, or an empty message if it has none.
        try {
            block()
        } catch (failure: QuareroException) {
            emitError(failure.toSdkError())
        } catch (failure: SdkError) {
            emitError(failure)
        } catch (failure: Exception) {
            emitError(SdkError(SdkErrorCode.PROVIDER_ERROR, failure.message.orEmpty()))
        }
    }

    private fun emitError(error: SdkError) {
        errorListeners.forEach { it(error) }
    }

    private fun whenReady(view: TextureView, action: () -> Unit) {
        // Posts a TextureReadyRetry on the view's queue, so the action starts on the UI thread.
        view.post(TextureReadyRetry(view, action))
    }

    private fun toMediaDevice(device: TrtcMediaDevice) = MediaDevice(device.deviceId, device.label, device.kind)

    /**
     * Any audience other than "teacher", including a missing one, maps to Student.
     */
    private fun toMediaOpenHint(json: JSONObject) =
        MediaOpenHint(json.optBoolean("visible"), if (json.optString("audience") == "teacher") MediaOpenHintAudience.Teacher else MediaOpenHintAudience.Student)

    private fun parsePolicies(raw: String): List<ActionAvailability> {
        val array = JSONArray(raw)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // A reason that is missing or JSON null gives null. A missing action or available key
            // throws.
            ActionAvailability(item.getString("action"), item.getBoolean("available"), if (item.isNull("reason")) null else item.getString("reason"))
        }
    }

    /**
     * ROOM_NOT_FOUND is the one renamed code. Any other code is matched by identical name, and a
     * code with no match becomes INTERNAL.
     */
    private fun toSdkErrorCode(code: ErrorCode): SdkErrorCode = when (code) {
        ErrorCode.ROOM_NOT_FOUND -> SdkErrorCode.CLASSROOM_NOT_FOUND
        else -> SdkErrorCode.entries.firstOrNull { it.name == code.name } ?: SdkErrorCode.INTERNAL
    }
}
