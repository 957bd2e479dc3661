/*
 * Drives QuareRo end to end under Robolectric against a StubClassroomBackend, an in-process
 * OpenIMServer and the TRTCCloud shared instance, whose recorded state the tests inspect. setUp
 * registers teacher t1, student s1 and a scheduled classroom c1 with one courseware. enter builds
 * a QuareRo with that user's token, collects errors and join progress into lists, and then runs
 * initialize and enterClassroom off the main thread. Listener output goes into
 * CopyOnWriteArrayList because callbacks can arrive on other threads while the test reads. Effects
 * that arrive later are awaited with waitFor, which keeps idling the main looper.
 */
package com.telneria.quarero

import android.app.Activity
import android.os.Looper
import android.view.TextureView
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.trtc.TRTCCloud
import io.openim.android.sdk.OpenIMServer
import io.openim.android.sdk.models.CustomElem
import io.openim.android.sdk.models.Message
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubClassroomBackend

/** QuareRo as an app uses it, over the core stand-in, the stub backend and the IM and RTC stand-ins. */
@RunWith(RobolectricTestRunner::class)
class QuareRoTest {
    private val backend = StubClassroomBackend()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Tests read the engine's recorded state directly, such as enteredRoom, localAudioMuted,
     * sentCustomMessages, remoteViews and previewView.
     */
    private val trtc = TRTCCloud.sharedInstance(context)
    private val errors = CopyOnWriteArrayList<SdkError>()
    private val progress = CopyOnWriteArrayList<JoinProgress>()
    private lateinit var sdk: QuareRo

    @Before
    fun setUp() {
        backend.addUser(StubClassroomBackend.User("t1", "tok-t1", "Ms T", "teacher"))
        backend.addUser(StubClassroomBackend.User("s1", "tok-s1", "Sam", "student"))
        backend.addClassroom(
            StubClassroomBackend.Classroom(
                "c1", "Physics", "scheduled", "t1",
                coursewares = listOf(StubClassroomBackend.CoursewareEntry("cw1", "Optics", "pdf", """{"pages":3}""")),
            ),
        )
        backend.start()
    }

    @After
    fun tearDown() {
        // Tests that fail before creating a QuareRo leave sdk uninitialized, so destroy runs only
        // when one exists, and off the main thread like the SDK's other blocking calls.
        if (::sdk.isInitialized) offMain { sdk.destroy() }
        backend.stop()
    }

    private fun enter(userId: String, classroomId: String = "c1"): JoinSuccessInfo {
        // The token "tok-$userId" matches the users registered in setUp, so only t1 and s1
        // authenticate.
        sdk = QuareRo(context, QuareRoCreateOptions("app-1", backend.baseUrl, userToken = "tok-$userId"))
        // Listeners are attached before initialize so that progress and errors raised during
        // joining are not missed.
        sdk.errorListeners += { errors += it }
        sdk.joinProgressListeners += { progress += it }
        val info = offMain {
            sdk.initialize()
            sdk.enterClassroom(EnterClassroomParams(classroomId, userId, userId))
        }
        // The RTC engine answers on the main thread, as an app's would run it.
        shadowOf(Looper.getMainLooper()).idle()
        return info
    }

    /** Posts a classroom signal to c1's IM group as [from] sends it. */
    private fun signal(from: String, type: String, data: JSONObject) {
        val id = UUID.randomUUID().toString()
        val envelope = JSONObject().put("signalId", id).put("type", type).put("classroomId", "c1").put("data", data)
        // The sender is made a group member before the post.
        OpenIMServer.addGroupMember("c1", from)
        // clientMsgID repeats the envelope's signalId, and the envelope JSON travels as the custom
        // element's data under the description eduskit.classroom.signal.
        OpenIMServer.post(Message(sendID = from, groupID = "c1", sessionType = 3, contentType = 110, clientMsgID = id, customElem = CustomElem(envelope.toString(), "", "eduskit.classroom.signal")))
    }

    @Test
    fun callsBeforeInitializeAndASecondInitializeAreRefused() {
        sdk = QuareRo(context, QuareRoCreateOptions("app-1", backend.baseUrl))
        // If the call succeeds, the expression is null and !! fails the test; otherwise the caught
        // SdkError is kept for the checks that follow.
        val early = try { offMain { sdk.startClass() }; null } catch (e: SdkError) { e }!!
        assertEquals(SdkErrorCode.NOT_INITIALIZED, early.kind)
        // These options carry no user token, yet the first initialize succeeds and only the second
        // is refused.
        offMain { sdk.initialize() }
        val twice = try { offMain { sdk.initialize() }; null } catch (e: SdkError) { e }!!
        assertEquals(SdkErrorCode.ALREADY_INITIALIZED, twice.kind)
    }

    @Test
    fun studentEntersAndLeaves() {
        val info = enter("s1")
        // After entering, the last progress event is JOINED with all three domain states READY.
        assertEquals(JoinProgress(JoinPhase.JOINED, DomainState.READY, DomainState.READY, DomainState.READY), progress.last())
        assertEquals("Physics", info.classroom.name)
        assertEquals("t1", info.classroom.teacher!!.userId)
        assertEquals(JoinSuccessSelf("s1", "Sam", null, "student", "off", false, false, true, false, false), info.self)
        // A "scheduled" classroom maps to phase ENTERED with lifecycle NOT_STARTED.
        assertEquals(ClassInfo("c1", ClassPhase.ENTERED, ClassroomLifecycleStatus.NOT_STARTED, "Physics"), info.classInfo)
        assertEquals("wb-c1", sdk.whiteboardCredentials()!!.roomId)
        assertEquals(listOf("cw1"), sdk.coursewares().map { it.id })
        assertEquals(3, JSONObject(offMain { sdk.coursewareManifest("cw1") }).getInt("pages"))
        assertTrue(OpenIMServer.isMember("c1", "s1"))
        assertEquals("c1", trtc.enteredRoom!!.strRoomId)
        // Before leaving, the two events sit in the local telemetry outbox under the "outbox/"
        // prefix.
        val outbox = TelemetryOutboxDatabase(context).use { it.list("outbox/") }.map { JSONObject(it).getString("event") }
        assertEquals(listOf("session_ready", "room_joined"), outbox)

        offMain { sdk.leaveClassroom() }
        assertEquals(JoinPhase.IDLE, progress.last().phase)
        // After leaving, the stub backend holds all three events in order and the outbox is empty.
        assertEquals(listOf("session_ready", "room_joined", "room_left"), backend.telemetryLines.map { JSONObject(it).getString("event") })
        assertTrue(TelemetryOutboxDatabase(context).use { it.list("outbox/") }.isEmpty())
        assertEquals(null, trtc.enteredRoom)
    }

    @Test
    fun unknownClassroomIsNotFound() {
        // enter throws before returning, and the SdkError keeps the backend's "not found" message.
        val error = try { enter("s1", "nope"); null } catch (e: SdkError) { e }!!
        assertEquals(SdkErrorCode.CLASSROOM_NOT_FOUND, error.kind)
        assertTrue(error.message, error.message.startsWith("classroom nope not found"))
    }

    @Test
    fun teacherRunsTheClassAndGrantsPermissions() {
        enter("t1")
        val snapshots = CopyOnWriteArrayList<SdkSnapshot>()
        val permissions = CopyOnWriteArrayList<UserPermission>()
        // These listeners are attached after entering, so they see only changes from startClass
        // onward.
        sdk.snapshotListeners += { snapshots += it }
        sdk.userPermissionListeners += { permissions += it }
        offMain { sdk.startClass() }
        assertEquals(ClassPhase.IN_CLASS, snapshots.last().classInfo!!.phase)
        // A class that has started reports ELAPSED as its timer mode.
        assertEquals(ClassroomTimerMode.ELAPSED, sdk.snapshot().classInfo!!.timerMode)
        offMain { sdk.grantMicrophonePermission("s1") }
        assertEquals(UserPermission("s1", canUseMicrophone = true), permissions.last())
        offMain { sdk.endClass() }
        assertEquals(ClassroomLifecycleStatus.ENDED, snapshots.last().classInfo!!.lifecycleStatus)
        // Once the class has ended, starting it again is refused with INVALID_STATE.
        val denied = try { offMain { sdk.startClass() }; null } catch (e: SdkError) { e }!!
        assertEquals(SdkErrorCode.INVALID_STATE, denied.kind)
    }

    @Test
    fun studentRaisesHand() {
        enter("s1")
        val statuses = CopyOnWriteArrayList<MyStageStatus>()
        sdk.myStageStatusListeners += { statuses += it }
        offMain { sdk.userRaiseHand() }
        // Raising a hand sets handRaised without putting the student on stage.
        assertEquals(MyStageStatus(onStage = false, handRaised = true), statuses.last())
        assertEquals(listOf("s1"), sdk.snapshot().raisedHandUsers.map { it.userId })
    }

    @Test
    fun localAudioIsMutedByTheStudentAndByTheTeacher() {
        enter("s1")
        offMain { sdk.muteAudio(true) }
        assertTrue(trtc.localAudioMuted)
        assertEquals(true, sdk.snapshot().localStream.audioMuted)
        offMain { sdk.muteAudio(false) }
        assertFalse(trtc.localAudioMuted)
        // The teacher's mute_microphone command arrives as an IM signal and is applied
        // asynchronously, so the test waits for the engine's mute flag.
        signal("t1", "classroom.media_control", JSONObject().put("userId", "s1").put("action", "mute_microphone"))
        waitFor { trtc.localAudioMuted }
        assertEquals(true, sdk.snapshot().localStream.audioMuted)
    }

    @Test
    fun teacherPromptsForMediaAndSeesMemberActions() {
        enter("t1")
        val hints = CopyOnWriteArrayList<MediaOpenHint>()
        sdk.mediaOpenHintListeners += { hints += it }
        offMain { sdk.promptUserOpenMicrophone("s1") }
        // A teacher's prompt produces a visible hint for the Teacher audience, and the getter
        // returns the same value the listener saw.
        assertEquals(MediaOpenHint(true, MediaOpenHintAudience.Teacher), hints.last())
        assertEquals(hints.last(), sdk.mediaOpenHint())
        offMain { sdk.dismissMediaOpenHint() }
        assertFalse(hints.last().visible)
        assertFalse(sdk.mediaOpenHint().visible)
        val policy = sdk.memberActionPolicy("s1").associateBy { it.action }
        assertTrue(policy.getValue("invite_on_stage").available)
        // s1 is not on stage, so remove_from_stage is unavailable with the reason not_on_stage.
        assertEquals(ActionAvailability("remove_from_stage", false, "not_on_stage"), policy["remove_from_stage"])
    }

    @Test
    fun membersArePagedAndTheirPermissionsLoaded() {
        enter("s1")
        val permissions = CopyOnWriteArrayList<UserPermission>()
        sdk.userPermissionListeners += { permissions += it }
        // (2..11) adds ten members, s2 to s11.
        signal("t1", "classroom.presence", JSONObject().put("members", JSONArray((2..11).map { JSONObject().put("eduUserId", "s$it") })))
        waitFor { sdk.snapshot().memberCount == 12 }
        val first = sdk.snapshot()
        // With 12 members counted, the first page holds 10; loading from its cursor returns the
        // last two, s10 and s11, and no further cursor.
        assertEquals(10, first.members.size)
        offMain { sdk.loadMembers(first.membersNextCursor!!) }
        assertEquals(listOf("s10", "s11"), sdk.snapshot().members.map { it.userId })
        assertEquals(null, sdk.snapshot().membersNextCursor)
        offMain { sdk.loadMemberPermissions("s2") }
        // Loaded permissions for s2 equal a UserPermission with every field left at its default.
        assertEquals(UserPermission("s2"), permissions.last())
    }

    @Test
    fun chatGoesToTheImServerAndRepliesComeBack() {
        enter("t1")
        val received = CopyOnWriteArrayList<ImMessage>()
        sdk.imMessageListeners += { received += it }
        offMain { sdk.sendImMessage("hello") }
        // Sending is asynchronous, so the test waits until the IM server holds t1's text message.
        waitFor { OpenIMServer.groupMessages("c1").any { it.sendID == "t1" && it.textElem?.content == "hello" } }
        OpenIMServer.deliverText("c1", "s1", "hi")
        waitFor { received.isNotEmpty() }
        // received holds exactly one message, so t1's own send does not come back through
        // imMessageListeners.
        assertEquals("s1" to "hi", received.single().senderId to received.single().content)
        // The local history still holds both messages, the sent one first.
        assertEquals(listOf("hello", "hi"), sdk.imMessages().map { it.content })
        // Using the first message's id as the cursor returns only the messages after it.
        assertEquals(listOf("hi"), sdk.imMessages(ImMessageListOptions(cursor = sdk.imMessages().first().id)).map { it.content })
    }

    @Test
    fun whiteboardSyncTravelsAsImSignals() {
        enter("t1")
        // A payload with op_id goes over IM as a whiteboard.sync signal.
        sdk.whiteboardTransport.send(mapOf("op_id" to "o1", "op" to mapOf("kind" to "line")))
        waitFor { OpenIMServer.groupMessages("c1").any { it.customElem?.data?.contains("o1") == true } }
        val sent = JSONObject(OpenIMServer.groupMessages("c1").last().customElem!!.data!!)
        assertEquals("whiteboard.sync", sent.getString("type"))

        val board = CopyOnWriteArrayList<Any>()
        sdk.whiteboardTransport.onMessage { board += it }
        signal("s1", "whiteboard.sync", JSONObject().put("op_id", "o2").put("op", JSONObject()))
        waitFor { board.isNotEmpty() }
        // An incoming sync's data reaches onMessage handlers as a JSONObject.
        assertEquals("o2", (board.single() as JSONObject).getString("op_id"))

        val reloads = CopyOnWriteArrayList<WhiteboardSyncReloadRequest>()
        sdk.whiteboardSyncReloadListeners += { reloads += it }
        signal("s1", "whiteboard.sync", JSONObject().put("coursewareId", "cw1").put("serverSeq", 1))
        signal("s1", "whiteboard.sync", JSONObject().put("coursewareId", "cw1").put("serverSeq", 4))
        waitFor { reloads.isNotEmpty() }
        // Two syncs for cw1 with serverSeq 1 and 4 yield exactly one reload request, and it
        // carries serverSeq 1.
        assertEquals(WhiteboardSyncReloadRequest("cw1", 1), reloads.single())
    }

    @Test
    fun liveStrokeTravelsAsTrtcCustomMessage() {
        enter("t1")
        val before = trtc.sentCustomMessages.size
        // A payload with stroke_id goes over TRTC instead of IM, as custom message cmdId 1 whose
        // data is the JSON as bytes.
        sdk.whiteboardTransport.send(mapOf("stroke_id" to "k1", "phase" to "move"))
        waitFor { trtc.sentCustomMessages.size > before }
        val message = trtc.sentCustomMessages.last()
        assertEquals(1, message.cmdId)
        assertEquals("k1", JSONObject(String(message.data)).getString("stroke_id"))
    }

    @Test
    fun boardAndRtcFailuresReachErrorListeners() {
        enter("t1")
        // A non-JSON string sent to the board is reported to error listeners as
        // WHITEBOARD_PROVIDER_ERROR.
        sdk.whiteboardTransport.send("not json")
        waitFor { errors.isNotEmpty() }
        assertEquals(SdkErrorCode.WHITEBOARD_PROVIDER_ERROR, errors.single().kind)
        // An engine onError is forwarded as RTC_PROVIDER_ERROR, and its message is built the same
        // way as an SdkError made from "camera busy".
        trtc.fire { it.onError(-1301, "camera busy", null) }
        waitFor { errors.size == 2 }
        assertEquals(SdkError(SdkErrorCode.RTC_PROVIDER_ERROR, "camera busy").message, errors.last().message)
        assertEquals(SdkErrorCode.RTC_PROVIDER_ERROR, errors.last().kind)
    }

    @Test
    fun devicesPreferencesAndPreview() {
        // Device listing, preferences and preview work here without initialize or entering a
        // classroom.
        sdk = QuareRo(context, QuareRoCreateOptions("app-1", backend.baseUrl))
        val devices = sdk.mediaDevices()
        assertEquals(listOf("front", "back"), devices.cameras.map { it.deviceId })
        assertEquals(listOf("speakerphone", "earpiece"), devices.speakers.map { it.deviceId })
        // Preferring the back camera and the earpiece switches the device manager at once.
        sdk.setPreferredDevices(DeviceCheckSelection(cameraId = "back", speakerId = "earpiece"))
        assertFalse(trtc.deviceManager.isFrontCamera)
        assertEquals(TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece, trtc.deviceManager.audioRoute)
        val view = attachedTextureView()
        // The camera passed to startLocalPreview wins over the preferred back camera.
        sdk.startLocalPreview(view, "front")
        waitFor { trtc.previewView?.textureView === view }
        assertTrue(trtc.deviceManager.isFrontCamera)
        sdk.stopLocalPreview()
        assertEquals(null, trtc.previewView)
    }

    @Test
    fun boundRemoteViewStartsOnceItsTextureIsAvailable() {
        enter("s1")
        val view = attachedTextureView()
        sdk.bindRemoteVideo("t1", view)
        // Binding alone does not register the view; the test waits until its texture becomes
        // available.
        assertFalse(trtc.remoteViews.containsKey("t1"))
        waitFor { trtc.remoteViews["t1"]?.textureView === view }
        sdk.unbindRemoteVideo("t1")
        assertFalse(trtc.remoteViews.containsKey("t1"))
    }

    private fun attachedTextureView(): TextureView {
        // The activity is set up and the TextureView is set as its content, so the view is
        // attached to a window and its surface texture can become available.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return TextureView(activity).also { activity.setContentView(it) }
    }
}
