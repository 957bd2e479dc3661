package quarero

import com.telneria.quarero.SdkErrorCode
import com.telneria.quarero.toSdkError
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The bindings joined to the core stand-in, as QuareRo drives them. */
class QuareroClientTest {
    private val clients = mutableListOf<QuareroClient>()

    @After
    fun close() = clients.forEach { it.close() }

    private fun client(appId: String = "app-1") = QuareroClient().also {
        clients += it
        it.init(InitConfig(appId, "http://backend.test/", "trtc", "openim", "none", "eduskit", userToken = "tok-1", deviceId = "dev-1"))
    }

    private fun joinData(role: String, status: String = "scheduled", im: Boolean = true, chat: Boolean = true) = JSONObject()
        .put("classroom", JSONObject().put("classroomId", "room-1").put("name", "Physics").put("status", status).put("teacherEduUserId", "t1"))
        .put("self", JSONObject().put("role", role).put("stageStatus", "off").put("permissions", JSONArray().put(JSONObject().put("permission", "chat").put("allowed", chat))))
        .put("session", JSONObject().put("eduUserId", if (role == "teacher") "t1" else "s1").put("nickname", "Me"))
        .put("whiteboard", JSONObject().put("token", "wb").put("roomId", "wb-1").put("userId", "u").put("appId", "a"))
        .put("rtc", JSONObject().put("sdkAppId", "1400").put("userId", "u").put("userSig", "sig"))
        .apply { if (im) put("im", JSONObject().put("apiAddr", "http://im").put("wsAddr", "ws://im").put("userId", "u").put("token", "imtok")) }
        .toString()

    private fun effects(c: QuareroClient) = c.pollHostEffects().map(::JSONObject)

    private fun complete(c: QuareroClient, effect: JSONObject, ok: Boolean = true) =
        c.completeHostEffect(JSONObject().put("id", effect.getString("id")).put("ok", ok).toString())

    /** A client that has joined room-1 with the given role, its setup events drained. */
    private fun joined(role: String = "student", chat: Boolean = true): QuareroClient {
        val c = client()
        c.joinRoom("room-1", if (role == "teacher") "t1" else "s1", "Me")
        c.applyBackendJoin(joinData(role, chat = chat))
        complete(c, effects(c).single())
        effects(c).forEach { complete(c, it) }
        c.pollEvents()
        return c
    }

    private fun kinds(c: QuareroClient) = c.pollEvents().map { it.kind }

    private fun failure(name: String, block: () -> Unit) {
        try {
            block()
            fail("expected $name")
        } catch (e: QuareroException) {
            assertTrue(e.message, e.message!!.startsWith("$name:"))
        }
    }

    private fun signal(c: QuareroClient, type: String, data: JSONObject) = c.applyProviderEvent(
        "im",
        JSONObject().put("type", "signal").put("signal", JSONObject().put("signalId", "x").put("type", type).put("classroomId", "room-1").put("data", data)).toString(),
    )

    @Test
    fun initAndShutdownRules() {
        val fresh = QuareroClient().also { clients += it }
        val notInitialized = try { fresh.startClass(); null } catch (e: QuareroException) { e }!!
        assertEquals(SdkErrorCode.NOT_INITIALIZED, notInitialized.toSdkError().kind)
        failure("InvalidArgument") { fresh.init(InitConfig(" ", "http://b", "trtc", "openim", "none", "eduskit")) }
        failure("ProviderNotRegistered") { fresh.init(InitConfig("a", "http://b", "agora", "openim", "none", "eduskit")) }
        val c = client()
        assertEquals(QuareroEventKind.SESSION_READY, c.pollEvents().single().kind)
        val twice = try { c.init(InitConfig("a", "b", "trtc", "openim", "none", "eduskit")); null } catch (e: QuareroException) { e }!!
        assertEquals(SdkErrorCode.ALREADY_INITIALIZED, twice.toSdkError().kind)
        c.shutdown()
        assertEquals(QuareroEventKind.SESSION_SHUTDOWN, c.pollEvents().single().kind)
        failure("NotInitialized") { c.shutdown() }
    }

    @Test
    fun joinRunsTheBackendImAndRtcEffectsThenJoins() {
        val c = client()
        c.pollEvents()
        c.joinRoom("room-1", "s1", "Alice")
        val http = effects(c).single()
        assertEquals("http://backend.test/v1/classrooms/room-1/join", http.getString("url"))
        assertEquals("Bearer tok-1", http.getJSONArray("headers").getJSONArray(0).getString(1))
        assertEquals("Alice", JSONObject(http.getString("body")).getString("displayName"))
        failure("InvalidState") { c.joinRoom("room-2", "s1", "Alice") }
        c.applyBackendJoin(JSONObject().put("code", 0).put("data", JSONObject(joinData("student"))).toString())
        complete(c, http)
        val domains = effects(c)
        assertEquals(listOf("im_login", "rtc_enter"), domains.map { it.getString("type") })
        assertEquals("room-1", domains[0].getString("classroomId"))
        assertEquals("1400", domains[1].getString("sdkAppId"))
        domains.forEach { complete(c, it) }
        val events = c.pollEvents()
        val progress = events.filter { it.kind == QuareroEventKind.JOIN_PROGRESS_CHANGED }.map { JSONObject(it.payloadJson!!) }
        assertEquals(listOf("backend_joining", "domains_initializing", "joined"), progress.map { it.getString("phase") })
        assertEquals("ready", progress.last().getString("whiteboard"))
        assertTrue(events.any { it.kind == QuareroEventKind.ROOM_JOINED && it.title == "Physics" })
        val room = c.roomState()
        assertEquals(RoomPhase.IN_ROOM, room.phase)
        assertEquals("s1", room.userId)
        val snapshot = c.backendSnapshot()
        assertEquals("room-1", snapshot.classroomId)
        assertEquals(MobileClassPhase.ENTERED, snapshot.classPhase)
        assertEquals(listOf("t1", "s1"), snapshot.members.map { it.userId })
        assertEquals("teacher", snapshot.members[0].role)
    }

    @Test
    fun joinWithoutImLeavesThatDomainDisabled() {
        val c = client()
        c.joinRoom("room-1", "s1", "Alice")
        c.applyBackendJoin(joinData("student", im = false))
        complete(c, effects(c).single())
        assertEquals(listOf("rtc_enter"), effects(c).map { it.getString("type") })
    }

    @Test
    fun failedJoinEffectReportsAnErrorAndGoesBackToIdle() {
        val c = client()
        c.joinRoom("room-1", "s1", "Alice")
        val http = effects(c).single()
        c.pollEvents()
        c.completeHostEffect(JSONObject().put("id", http.getString("id")).put("ok", false).put("status", 404).put("error", "no such classroom").toString())
        val events = c.pollEvents()
        val error = events.single { it.kind == QuareroEventKind.ERROR }.error!!
        assertEquals(ErrorCode.ROOM_NOT_FOUND, error.code)
        assertEquals("no such classroom", error.message)
        assertEquals("idle", JSONObject(events.last().payloadJson!!).getString("phase"))
        assertEquals(RoomPhase.IDLE, c.roomState().phase)
        failure("InvalidArgument") { c.completeHostEffect(JSONObject().put("id", http.getString("id")).put("ok", true).toString()) }
    }

    @Test
    fun refusedOrUnreadableJoinDataUnwindsTheJoin() {
        val cases = listOf(
            joinData("student", "ended") to SdkErrorCode.CLASSROOM_ENDED,
            joinData("student", "expired") to SdkErrorCode.CLASSROOM_EXPIRED,
            """{"classroom":{"classroomId":"room-2"}}""" to SdkErrorCode.CONTRACT_MISMATCH,
        )
        for ((data, kind) in cases) {
            val c = client()
            c.joinRoom("room-1", "s1", "Alice")
            val http = effects(c).single()
            val refused = try { c.applyBackendJoin(data); null } catch (e: QuareroException) { e }!!
            assertEquals(kind, refused.toSdkError().kind)
            assertEquals(RoomPhase.IDLE, c.roomState().phase)
            failure("InvalidArgument") { complete(c, http) }
        }
    }

    @Test
    fun leaveLogsOutOfImAndExitsRtc() {
        val c = joined()
        c.leaveRoom()
        assertEquals(listOf("im_logout", "rtc_exit"), effects(c).map { it.getString("type") })
        assertTrue(QuareroEventKind.ROOM_LEFT in kinds(c))
        assertEquals(RoomPhase.IDLE, c.roomState().phase)
        failure("InvalidState") { c.leaveRoom() }
    }

    @Test
    fun onlyTheTeacherStartsAndEndsTheClassAndTheTimerRuns() {
        failure("PermissionDenied") { joined("student").startClass() }
        val c = joined("teacher")
        assertEquals(MobileClassroomTimerMode.HIDDEN, c.classroomTimer().mode)
        failure("InvalidState") { c.endClass() }
        c.startClass()
        val events = c.pollEvents()
        assertEquals(MobileClassPhase.IN_CLASS, events.single { it.kind == QuareroEventKind.CLASS_PHASE_CHANGED }.classPhase)
        assertEquals("in_progress", JSONObject(events.last().payloadJson!!).getString("status"))
        assertEquals(MobileClassroomTimerMode.ELAPSED, c.classroomTimer().mode)
        assertEquals(0UL, c.classroomTimer().seconds)
        failure("InvalidState") { c.startClass() }
        c.endClass()
        assertEquals(MobileClassroomLifecycleStatus.ENDED, c.backendSnapshot().lifecycleStatus)
        failure("InvalidState") { c.startClass() }
    }

    @Test
    fun muteEmitsLocalMuteEvents() {
        val c = joined()
        c.muteAudio(true)
        c.muteVideo(false)
        assertEquals(listOf(QuareroEventKind.LOCAL_AUDIO_MUTED to true, QuareroEventKind.LOCAL_VIDEO_MUTED to false), c.pollEvents().map { it.kind to it.muted })
        assertTrue(c.roomState().localAudioMuted)
    }

    @Test
    fun permissionsAndMessageRevocation() {
        val teacher = joined("teacher")
        signal(teacher, "classroom.presence", JSONObject().put("members", JSONArray().put(JSONObject().put("eduUserId", "s1"))))
        teacher.pollEvents()
        teacher.grantMicrophonePermission("s1")
        teacher.revokeCameraPermission("s1")
        val change = JSONObject(teacher.pollEvents().last().payloadJson!!)
        assertEquals(true, change.get("canUseMicrophone"))
        assertEquals(false, change.get("canUseCamera"))
        assertTrue(change.isNull("canUseWhiteboard"))
        failure("InvalidArgument") { teacher.grantCameraPermission(" ") }
        teacher.revokeAllMessagePermission()
        assertEquals(false, JSONObject(teacher.pollEvents().single().payloadJson!!).get("canSendMessage"))
        teacher.liftAllMessageMute()
        assertTrue(JSONObject(teacher.pollEvents().single().payloadJson!!).isNull("canSendMessage"))
        teacher.sendImMessage("teachers may always write")
        failure("PermissionDenied") { joined("student").grantMicrophonePermission("s2") }
        failure("PermissionDenied") { joined("student", chat = false).sendImMessage("hello") }
    }

    @Test
    fun stageRules() {
        val student = joined("student")
        failure("InvalidState") { student.userLeaveStage() }
        student.userRaiseHand()
        assertEquals("""{"onStage":false,"handRaised":true}""", student.pollEvents().last().payloadJson)
        failure("InvalidState") { student.userRaiseHand() }
        student.userCancelHand()
        failure("InvalidState") { student.userCancelHand() }

        val teacher = joined("teacher")
        failure("InvalidState") { teacher.approveUserOnStage("s1") }
        signal(teacher, "classroom.presence", JSONObject().put("members", JSONArray().put(JSONObject().put("eduUserId", "s1").put("stageStatus", "raised")).put(JSONObject().put("eduUserId", "s2").put("stageStatus", "raised"))))
        assertEquals(listOf("s1", "s2"), teacher.backendSnapshot().raisedHandUserIds)
        teacher.approveUserOnStage("s1")
        teacher.rejectUserOnStage("s2")
        assertEquals(listOf("s1"), teacher.backendSnapshot().onStageUserIds)
        assertEquals(emptyList<String>(), teacher.backendSnapshot().raisedHandUserIds)
        failure("InvalidState") { teacher.inviteUserOnStage("s1") }
        teacher.inviteUserOnStage("s2")
        teacher.removeUserFromStage("s1")
        assertEquals(listOf("s2"), teacher.backendSnapshot().onStageUserIds)
        failure("InvalidState") { teacher.removeUserFromStage("s1") }
    }

    @Test
    fun imMessagesGoOutAndComeIn() {
        val c = joined()
        failure("InvalidArgument") { c.sendImMessage("  ") }
        c.sendImMessage("hello")
        assertEquals("""{"content":"hello"}""", c.pollEvents().single { it.kind == QuareroEventKind.IM_MESSAGE_OUTBOUND }.payloadJson)
        val incoming = JSONObject().put("type", "message").put("id", "m1").put("senderId", "t1").put("content", "hi").put("sentAt", 42)
        c.applyProviderEvent("im", incoming.toString())
        c.applyProviderEvent("im", incoming.toString())
        assertEquals("""{"id":"m1","senderId":"t1","content":"hi","sentAt":42}""", c.pollEvents().single().payloadJson)
        assertEquals(listOf("s1" to "hello", "t1" to "hi"), c.imMessages().map { it.senderId to it.content })
        assertEquals(42UL, c.imMessages()[1].sentAt)
        failure("InvalidArgument") { c.applyProviderEvent("live", incoming.toString()) }
    }

    @Test
    fun membersArePagedByCursor() {
        val c = joined("teacher")
        val members = JSONArray()
        (1..11).forEach { members.put(JSONObject().put("eduUserId", "s$it")) }
        signal(c, "classroom.presence", JSONObject().put("members", members))
        val first = c.backendSnapshot()
        assertEquals(12U, first.memberCount)
        assertEquals(10, first.members.size)
        assertEquals("10", first.membersNextCursor)
        c.loadMembers(first.membersNextCursor!!)
        val second = c.backendSnapshot()
        assertEquals(listOf("s10", "s11"), second.members.map { it.userId })
        assertNull(second.membersNextCursor)
        failure("InvalidArgument") { c.loadMembers("13") }
    }

    @Test
    fun policiesFollowRoleAndState() {
        fun policy(json: String) = JSONArray(json).let { a -> (0 until a.length()).associate { a.getJSONObject(it).getString("action") to a.getJSONObject(it).opt("reason") } }
        val teacher = joined("teacher")
        assertEquals(mapOf("start_class" to JSONObject.NULL, "end_class" to "class_not_started", "raise_hand" to "students_only", "send_message" to JSONObject.NULL, "revoke_all_message_permission" to JSONObject.NULL), policy(teacher.interactionPolicyJson()))
        val student = joined("student")
        assertEquals("teacher_only", policy(student.interactionPolicyJson())["start_class"])
        student.userRaiseHand()
        assertEquals("hand_raised", policy(student.interactionPolicyJson())["raise_hand"])
        assertEquals("teacher_only", policy(student.memberActionPolicyJson("s2"))["invite_on_stage"])
        assertEquals("hand_not_raised", policy(teacher.memberActionPolicyJson("s2"))["approve_on_stage"])
        assertEquals(JSONObject.NULL, policy(teacher.memberActionPolicyJson("s2"))["invite_on_stage"])
    }

    @Test
    fun mediaOpenHintIsShownAndDismissed() {
        val teacher = joined("teacher")
        teacher.promptUserOpenMicrophone("s1")
        assertEquals("""{"visible":true,"audience":"teacher"}""", teacher.mediaOpenHintJson())
        teacher.dismissMediaOpenHint()
        assertFalse(JSONObject(teacher.mediaOpenHintJson()).getBoolean("visible"))
        val student = joined("student")
        signal(student, "classroom.media_control", JSONObject().put("action", "prompt_camera").put("userId", "s1"))
        assertEquals("""{"visible":true,"audience":"student"}""", student.pollEvents().single().payloadJson)
        signal(student, "classroom.media_control", JSONObject().put("action", "mute_microphone").put("userId", "s2"))
        signal(student, "classroom.media_control", JSONObject().put("action", "mute_microphone").put("userId", "s1"))
        assertEquals(listOf(QuareroEventKind.TEACHER_MUTED_MY_MICROPHONE), kinds(student))
    }

    @Test
    fun whiteboardSyncAndLiveStrokesBothWays() {
        val c = joined()
        c.sendWhiteboardSync("""{"op_id":"o1","op":{}}""")
        val envelope = JSONObject(c.pollEvents().single { it.kind == QuareroEventKind.WHITEBOARD_SYNC_OUTBOUND }.payloadJson!!)
        assertEquals("whiteboard.sync", envelope.getString("type"))
        assertEquals("room-1", envelope.getString("classroomId"))
        assertEquals("o1", envelope.getJSONObject("data").getString("op_id"))
        c.sendWhiteboardLiveStroke("""{"stroke_id":"k","phase":"move"}""")
        assertEquals("""{"stroke_id":"k","phase":"move"}""", c.pollEvents().single().payloadJson)
        failure("InvalidArgument") { c.sendWhiteboardSync("[1]") }

        signal(c, "whiteboard.sync", JSONObject().put("coursewareId", "cw").put("serverSeq", 1))
        signal(c, "whiteboard.sync", JSONObject().put("coursewareId", "cw").put("serverSeq", 2))
        signal(c, "whiteboard.sync", JSONObject().put("coursewareId", "cw").put("serverSeq", 5))
        c.applyProviderEvent("rtc", JSONObject().put("type", "custom_message").put("cmdId", 1).put("userId", "t1").put("data", "stroke").toString())
        val events = c.pollEvents()
        assertEquals(listOf(QuareroEventKind.WHITEBOARD_SYNC_RECEIVED, QuareroEventKind.WHITEBOARD_SYNC_RECEIVED, QuareroEventKind.WHITEBOARD_SYNC_RELOAD_REQUESTED, QuareroEventKind.WHITEBOARD_LIVE_STROKE_RECEIVED), events.map { it.kind })
        assertEquals("""{"coursewareId":"cw","serverSeq":2}""", events[2].payloadJson)
        assertEquals("stroke", events[3].payloadJson)
    }

    @Test
    fun telemetryIsPersistedFlushedUploadedAndDeleted() {
        val c = joined()
        val persisted = c.pollTelemetryEffects().map(::JSONObject)
        assertEquals(listOf("session_ready", "room_joined"), persisted.map { JSONObject(it.getString("value")).getString("event") })
        val records = persisted.map { it.getString("value") }
        persisted.forEach { c.completeTelemetryEffect(JSONObject().put("id", it.getString("id")).put("ok", true).toString()) }
        c.flushTelemetry()
        val restore = c.pollTelemetryEffects().single().let(::JSONObject)
        assertEquals("telemetry_restore" to "outbox/", restore.getString("type") to restore.getString("key"))
        c.completeTelemetryEffect(JSONObject().put("id", restore.getString("id")).put("ok", true).put("value", JSONArray(records).toString()).toString())
        val upload = JSONObject(c.pollTelemetryEffects().single())
        assertEquals("http://backend.test/v1/telemetry/events", upload.getString("url"))
        assertEquals(records, upload.getString("body").trim().lines())
        c.completeTelemetryEffect(JSONObject().put("id", upload.getString("id")).put("ok", true).toString())
        val deletes = c.pollTelemetryEffects().map(::JSONObject)
        assertEquals(persisted.map { it.getString("key") }, deletes.map { it.getString("key") })
        assertTrue(deletes.all { it.isNull("value") })
    }
}
