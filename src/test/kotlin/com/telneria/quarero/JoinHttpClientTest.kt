/*
 * Tests JoinHttpClient against a StubClassroomBackend. JUnit builds a new instance for each test,
 * which starts a fresh backend, and @After stops it. Some cases post to the stub's join and
 * courseware endpoints over real HTTP; others feed hand-built JSON straight to parseJoinEffect.
 * Together they cover parsing a join body into a payload, mapping it to JoinSuccessInfo through
 * toJoinSuccessInfo, and how HTTP failures and business-level failures surface.
 */
package com.telneria.quarero

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.StubClassroomBackend

@RunWith(RobolectricTestRunner::class)
class JoinHttpClientTest {
    /**
     * Only s1 and t2 are registered, and classroom c1 names t1 as its teacher, so t2 is a teacher
     * who does not teach c1.
     */
    private val backend = StubClassroomBackend().apply {
        addUser(StubClassroomBackend.User("s1", "tok-s1", "Sam", "student"))
        addUser(StubClassroomBackend.User("t2", "tok-t2", "Mr X", "teacher"))
        // c1 is live, has s1 on stage and has one courseware whose id "cw 1" contains a space; its
        // manifest has 2 pages.
        addClassroom(StubClassroomBackend.Classroom("c1", "Physics", "live", "t1", onStage = listOf("s1"), coursewares = listOf(StubClassroomBackend.CoursewareEntry("cw 1", "Optics", "pdf", """{"pages":2}"""))))
        start()
    }

    @After
    fun stop() = backend.stop()

    /**
     * Sends an empty JSON body with a bearer token to the join URL and returns the response body
     * as a string.
     */
    private fun join(token: String, classroom: String = "c1") =
        JoinHttpClient.executeEffect("POST", "${backend.baseUrl}/v1/classrooms/$classroom/join", listOf("Authorization" to "Bearer $token"), "{}")

    private fun <T : Throwable> failure(block: () -> Unit): T = try {
        block()
        throw AssertionError("expected a failure")
    } catch (e: Throwable) {
        @Suppress("UNCHECKED_CAST")
        e as T
    }

    @Test
    fun joinBodyBecomesPayloadAndJoinSuccessInfo() {
        val body = join("tok-s1")
        val payload = JoinHttpClient.parseJoinEffect(body)
        // Parsing the whole response and parsing only its data object give equal payloads.
        assertEquals(payload, JoinHttpClient.parseJoinEffect(JSONObject(body).getJSONObject("data").toString()))
        assertEquals("live", payload.classroom.status)
        assertEquals(listOf("cw 1"), payload.coursewares.map { it.id })
        // The telemetry ingest URL comes back rooted at the stub's own base URL.
        assertEquals("${backend.baseUrl}/v1/telemetry/events", payload.telemetryIngestUrl)
        val info = payload.toJoinSuccessInfo()
        // Status "live" maps to phase IN_CLASS with lifecycle IN_PROGRESS, and the whiteboard room
        // id is "wb-c1".
        assertEquals(ClassInfo("c1", ClassPhase.IN_CLASS, ClassroomLifecycleStatus.IN_PROGRESS, "Physics"), info.classInfo)
        assertEquals(listOf(StageUser("s1", "Sam", onStage = true)), info.onStageUsers)
        assertEquals(true, info.self.canUseMicrophone)
        assertEquals("wb-c1", info.whiteboard!!.roomId)
    }

    @Test
    fun selfOnStageIsAddedOnceAndStatusesMap() {
        // This body has no onStage list; self's stageStatus "on" alone puts the session user on
        // stage.
        val data = JSONObject()
            .put("session", JSONObject().put("eduUserId", "me").put("nickname", "Me"))
            .put("classroom", JSONObject().put("classroomId", "c9").put("status", "EXPIRED"))
            .put("self", JSONObject().put("stageStatus", "on"))
        val info = JoinHttpClient.parseJoinEffect(data.toString()).toJoinSuccessInfo()
        // The session user appears exactly once, built from eduUserId and nickname.
        assertEquals(listOf(StageUser("me", "Me", onStage = true)), info.onStageUsers)
        // Status "EXPIRED" maps to phase ENDED and lifecycle EXPIRED.
        assertEquals(ClassPhase.ENDED to ClassroomLifecycleStatus.EXPIRED, info.classInfo.phase to info.classInfo.lifecycleStatus)
        // A blank status resolves to phase ENTERED, and "pending" maps to lifecycle NOT_STARTED.
        assertEquals(ClassPhase.ENTERED to ClassroomLifecycleStatus.NOT_STARTED, mapClassroomStatusToPhase(resolveEffectiveClassroomStatus(" ")) to mapClassroomLifecycleStatus("pending"))
    }

    @Test
    fun requiredFieldsWhiteboardAndPermissions() {
        // These two bodies lack a classroom object or have a blank classroomId; JSONException is
        // named as the expected failure.
        failure<JSONException> { JoinHttpClient.parseJoinEffect("""{"session":{}}""") }
        failure<JSONException> { JoinHttpClient.parseJoinEffect("""{"classroom":{"classroomId":" "}}""") }
        val base = JSONObject().put("classroom", JSONObject().put("classroomId", "c1"))
        // Only the token is blank here, yet the whole whiteboard parses as null.
        val partialBoard = JSONObject(base.toString()).put("whiteboard", JSONObject().put("token", " ").put("roomId", "r").put("userId", "u").put("appId", "a"))
        assertNull(JoinHttpClient.parseJoinEffect(partialBoard.toString()).whiteboard)
        // With no self object, a permission stays null (unknown) rather than false.
        assertNull(JoinHttpClient.parseJoinEffect(base.toString()).self.canUseCamera)
        val permissions = JSONArray().put(JSONObject().put("permission", "camera")).put(JSONObject().put("permission", "chat").put("allowed", true))
        val self = JoinHttpClient.parseJoinEffect(JSONObject(base.toString()).put("self", JSONObject().put("permissions", permissions)).toString()).self
        // An entry without allowed reads as false, allowed true reads as true, and an absent
        // microphone entry stays null.
        assertEquals(listOf(false, true, null), listOf(self.canUseCamera, self.canSendMessage, self.canUseMicrophone))
    }

    @Test
    fun httpAndBusinessFailuresCarryTheBackendMessage() {
        val missing = failure<HostHttpFailure> { join("tok-s1", "nope") }
        assertEquals(404, missing.statusCode)
        // The HTTP failure message joins the backend's message, its code and a traceId on separate
        // lines.
        assertTrue(missing.message!!.matches(Regex("classroom nope not found\ncode: 404\ntraceId: trace-\\d+")))
        assertEquals(401, failure<HostHttpFailure> { join("bad") }.statusCode)
        // Joining as t2 returns a body rather than throwing, and parsing that body raises
        // NETWORK_ERROR with business code 40301.
        val business = failure<SdkError> { JoinHttpClient.parseJoinEffect(join("tok-t2")) }
        assertEquals(SdkErrorCode.NETWORK_ERROR, business.kind)
        assertTrue(business.message.startsWith("t2 does not teach c1\ncode: 40301\ntraceId: trace-"))
    }

    @Test
    fun coursewareManifestIsUnwrappedOrReported() {
        // A base URL with a trailing slash still resolves, and the manifest comes back unwrapped
        // as its own JSON with 2 pages.
        assertEquals(2, JSONObject(JoinHttpClient.fetchCoursewareManifest(backend.baseUrl + "/", "tok-s1", "c1", "cw 1")).getInt("pages"))
        // An unknown courseware id is reported with a "coursewareManifest failed:" prefix in front
        // of the backend message.
        val missing = failure<SdkError> { JoinHttpClient.fetchCoursewareManifest(backend.baseUrl, "tok-s1", "c1", "cw2") }
        assertEquals(SdkErrorCode.NETWORK_ERROR, missing.kind)
        assertTrue(missing.message, missing.message.startsWith("coursewareManifest failed: courseware cw2 not found\ncode: 404"))
        // A blank token is passed here, with IllegalArgumentException named as the expected
        // failure.
        failure<IllegalArgumentException> { JoinHttpClient.fetchCoursewareManifest(backend.baseUrl, " ", "c1", "cw 1") }
    }
}
