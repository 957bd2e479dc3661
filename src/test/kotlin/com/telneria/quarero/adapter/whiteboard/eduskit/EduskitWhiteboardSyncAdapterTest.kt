/*
 * Checks how EduskitWhiteboardSyncAdapter routes payloads between the DrawsKit transport and its
 * senders. Board sends go to the sync, stroke or failure callback given to bindSender, and
 * received payloads reach the board's transport handler only on the main looper. Sends run on a
 * worker thread, so tests wait instead of asserting at once.
 */
package com.telneria.quarero.adapter.whiteboard.eduskit

import android.os.Looper
import com.telneria.quarero.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EduskitWhiteboardSyncAdapterTest {
    private val adapter = EduskitWhiteboardSyncAdapter()
    private val syncs = CopyOnWriteArrayList<String>()
    private val strokes = CopyOnWriteArrayList<String>()
    private val failures = CopyOnWriteArrayList<Exception>()
    private val received = CopyOnWriteArrayList<Any>()

    init {
        adapter.bindSender({ syncs += it }, { strokes += it }, { failures += it })
        adapter.transport.onMessage { received += it }
    }

    @Test
    fun sendsAreRoutedByPayloadKind() {
        // A map with op_id and op goes to the sync sender as JSON and a stroke string passes
        // unchanged, while a payload holding both kinds, or one that is not JSON, fails.
        adapter.transport.send(mapOf("op_id" to "o1", "op" to mapOf("k" to 1)))
        adapter.transport.send("""{"stroke_id":"s1","phase":"move"}""")
        adapter.transport.send(mapOf("op_id" to "o2", "op" to mapOf<String, Any>(), "stroke_id" to "s2", "phase" to "end"))
        adapter.transport.send("not json")
        waitFor { failures.size == 2 }
        assertEquals("o1", JSONObject(syncs.single()).getString("op_id"))
        assertEquals("""{"stroke_id":"s1","phase":"move"}""", strokes.single())
        assertEquals("ambiguous DrawsKit sync payload", failures[0].message)
    }

    @Test
    fun receivedPayloadsReachTheBoardOnTheMainLooper() {
        // A sync string reaches the board as a JSONObject, and a stroke that isn't JSON arrives as
        // the raw string.
        adapter.receiveSync("""{"op_id":"o1"}""")
        adapter.receiveLiveStroke("raw stroke")
        adapter.receiveLiveStroke("""{"stroke_id":"s2"}""")
        Thread.sleep(100)
        // Nothing arrives while the main looper is not run, even after the worker has had time.
        assertTrue(received.isEmpty())
        waitFor { received.size == 3 }
        assertEquals("o1", (received[0] as JSONObject).getString("op_id"))
        assertEquals("raw stroke", received[1])
    }

    @Test
    fun clearDropsQueuedWork() {
        // The first send holds the worker, so the work below is still queued when clear() runs.
        val busy = CountDownLatch(1)
        val gate = CountDownLatch(1)
        // Only the sync sender is rebound, and it blocks on gate after signalling busy.
        adapter.bindSender({ busy.countDown(); gate.await(); syncs += it })
        adapter.transport.send(mapOf("op_id" to "o0", "op" to mapOf("k" to 1)))
        busy.await()
        adapter.receiveSync("""{"op_id":"o1"}""")
        adapter.transport.send(mapOf("op_id" to "o2", "op" to mapOf("k" to 1)))
        adapter.clear()
        gate.countDown()
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        // clear() dropped the queued receive and the second send, so only o0 was synced.
        assertTrue(received.isEmpty() && syncs.size == 1)
        adapter.receiveLiveStroke("s1")
        Thread.sleep(100)
        // This clear drops s1; the handler is registered again before s2 is received.
        adapter.clear()
        adapter.transport.onMessage { received += it }
        adapter.receiveLiveStroke("s2")
        waitFor { received.isNotEmpty() }
        assertEquals(listOf("s2"), received)
    }
}
