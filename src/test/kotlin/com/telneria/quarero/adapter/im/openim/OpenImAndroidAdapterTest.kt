/*
 * Runs the OpenIM adapter against the in-process OpenIMServer, which is set up with account u1 and
 * group g1 holding u1 and u2. Callbacks land in thread-safe lists, and adapter calls go through
 * offMain because the adapter rejects the main thread.
 */
package com.telneria.quarero.adapter.im.openim

import com.telneria.quarero.offMain
import com.telneria.quarero.waitFor
import io.openim.android.sdk.OpenIMServer
import io.openim.android.sdk.models.CustomElem
import io.openim.android.sdk.models.Message
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OpenImAndroidAdapterTest {
    private val signals = CopyOnWriteArrayList<ClassroomImSignalEnvelope>()
    private val messages = CopyOnWriteArrayList<OpenImChatMessage>()
    private val statuses = CopyOnWriteArrayList<String>()
    private val adapter = createOpenImAndroidAdapter(
        RuntimeEnvironment.getApplication(),
        OpenImAndroidAdapterOptions(onSignal = { signals += it }, onMessage = { messages += it }, onConnection = { statuses += it }),
    )
    /**
     * Platform 2 is the only one the adapter accepts.
     */
    private val login = OpenImLoginParams("http://im", "ws://im", 2, "u1", "im-tok")

    init {
        OpenIMServer.registerAccount("u1", "im-tok")
        OpenIMServer.addGroupMember("g1", "u1")
        OpenIMServer.addGroupMember("g1", "u2")
    }

    @After
    fun destroy() = offMain { adapter.destroy() }

    /**
     * Builds a custom group message from u2 as the IM server would deliver it; the senderId in the
     * payload differs from the real sender u2.
     */
    private fun signal(classroomId: String?, id: String) = Message(
        clientMsgID = id, sendID = "u2", groupID = "g1", sessionType = 3, contentType = 110,
        customElem = CustomElem(encodeToJson(ClassroomImSignalEnvelope(signalId = id, type = "classroom.started", classroomId = classroomId, senderId = "spoofed")), "", CLASSROOM_IM_SIGNAL_DESC),
    )

    /**
     * Returns the IllegalStateException message; a block that succeeds fails the test through
     * AssertionError, which this catch does not take.
     */
    private fun failure(block: () -> Unit): String = try {
        offMain(block)
        throw AssertionError("expected a failure")
    } catch (e: IllegalStateException) {
        e.message!!
    }

    @Test
    fun logsInJoinsSendsReceivesAndLogsOut() {
        offMain { adapter.login(login) }
        assertTrue("connected" in statuses)
        offMain { adapter.joinClassroomGroup("g1") }
        offMain { adapter.sendTextMessage("hello") }
        assertEquals("hello", OpenIMServer.groupMessages("g1").last { it.sendID == "u1" }.textElem!!.content)

        OpenIMServer.deliverText("g1", "u2", "hi")
        // A signal for another classroom is dropped and one without a classroomId is accepted, so
        // exactly one signal and one text are awaited.
        OpenIMServer.post(signal("other-room", "s0"))
        OpenIMServer.post(signal(null, "s1"))
        waitFor { messages.size == 1 && signals.size == 1 }
        assertEquals(OpenImChatMessage(messages[0].id, "u2", "hi", messages[0].sentAt, "g1"), messages[0])
        // The missing classroomId is filled with the group id, and senderId comes from the message
        // sender u2, not from the payload.
        assertEquals(Triple("s1", "g1", "u2"), signals[0].let { Triple(it.signalId, it.classroomId, it.senderId) })

        offMain { adapter.logout() }
        assertEquals("OpenIM classroom group is not ready", failure { adapter.sendTextMessage("late") })
    }

    @Test
    fun badCredentialsAndMissingMembershipFail() {
        // The stub's token error code 1501 appears in the message.
        assertEquals("OpenIM login failed (1501)", failure { adapter.login(login.copy(token = "wrong")) })
        offMain { adapter.login(login) }
        assertEquals("OpenIM classroom membership is missing", failure { adapter.joinClassroomGroup("g2") })
        // Called on the test's main thread, the adapter throws before making any IM call.
        assertEquals("OpenIM operations must run off the main thread", runCatching { adapter.joinClassroomGroup("g1") }.exceptionOrNull()!!.message)
        assertEquals("OpenIM Android token must use platform 2", runCatching { adapter.login(login.copy(platformId = 1)) }.exceptionOrNull()!!.message)
    }
}
