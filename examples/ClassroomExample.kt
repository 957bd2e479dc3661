// One short run of the SDK as an app uses it, against the stand-ins in stubs/: a teacher enters a
// classroom, starts the class, chats with a student, grants the microphone, mutes, and leaves.
// Robolectric plays the Android host (the runner below); this is not a test and asserts nothing.
package examples

import android.content.Context
import android.os.Looper
import com.telneria.quarero.EnterClassroomParams
import com.telneria.quarero.QuareRo
import com.telneria.quarero.QuareRoCreateOptions
import com.telneria.quarero.SdkError
import io.openim.android.sdk.OpenIMServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StubClassroomBackend

/**
 * Seeds the backend with one teacher, one student and a scheduled classroom whose stage already
 * holds the student, then drives the SDK as the teacher. Every SDK call here blocks, so this runs
 * on a worker thread rather than the main looper.
 */
fun runClassroomExample(context: Context) {
    val backend = StubClassroomBackend().start()
    backend.addUser(StubClassroomBackend.User("teacher-1", "token-teacher", "Ms Rivera", "teacher"))
    backend.addUser(StubClassroomBackend.User("student-1", "token-student", "Sam", "student"))
    backend.addClassroom(StubClassroomBackend.Classroom("physics-101", "Physics 101", "scheduled", "teacher-1", onStage = listOf("student-1")))

    val sdk = QuareRo(context, QuareRoCreateOptions(appId = "example-app", backendUrl = backend.baseUrl, userToken = "token-teacher"))
    // Released by the first incoming IM message, so the wait below ends as soon as the reply sent
    // by OpenIMServer.deliverText reaches the listener.
    val reply = CountDownLatch(1)
    sdk.joinProgressListeners += { println("join progress: $it") }
    sdk.imMessageListeners += { println("message received: ${it.senderId}: ${it.content}"); reply.countDown() }
    sdk.userPermissionListeners += { println("permission: $it") }
    sdk.snapshotListeners += { s ->
        println("snapshot #${s.generation}: phase=${s.classInfo?.phase} lifecycle=${s.classInfo?.lifecycleStatus} timer=${s.classInfo?.timerMode} onStage=${s.onStageUsers.map { it.userId }} messages=${s.imMessages.size} audioMuted=${s.localStream.audioMuted}")
    }
    sdk.errorListeners += { println("error: ${it.kind} ${it.message}") }

    sdk.initialize()
    val info = sdk.enterClassroom(EnterClassroomParams("physics-101", "teacher-1", "Ms Rivera"))
    println("entered: $info")
    sdk.startClass()
    sdk.sendImMessage("Welcome to Physics 101!")
    OpenIMServer.deliverText("physics-101", "student-1", "Thank you, Ms Rivera!")
    // The boolean result is ignored, so the run goes on after ten seconds even if no reply
    // arrived.
    reply.await(10, TimeUnit.SECONDS)
    sdk.grantMicrophonePermission("student-1")
    sdk.muteAudio(true)
    println("messages: ${sdk.imMessages().map { "${it.senderId}: ${it.content}" }}")
    // Shows a refusal surfacing as an SdkError thrown from the call itself rather than through
    // errorListeners.
    try {
        sdk.sendImMessage("")
    } catch (error: SdkError) {
        println("empty message refused: ${error.kind} (${error.code}) ${error.message}")
    }
    sdk.leaveClassroom()
    println("telemetry received by the backend:")
    backend.telemetryLines.forEach { println("  $it") }
    sdk.destroy()
    backend.stop()
}

@RunWith(RobolectricTestRunner::class)
class ClassroomExample {
    @Test
    fun run() {
        // The example runs on its own thread while this thread keeps idling the main looper every
        // 10 ms. That way, work posted to the main thread, such as view posts and main-handler
        // notices, still runs.
        val app = Executors.newSingleThreadExecutor().submit { runClassroomExample(RuntimeEnvironment.getApplication()) }
        while (!app.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Rethrows any failure from the worker, wrapped in an ExecutionException, so the run fails
        // instead of ending quietly.
        app.get()
    }
}
