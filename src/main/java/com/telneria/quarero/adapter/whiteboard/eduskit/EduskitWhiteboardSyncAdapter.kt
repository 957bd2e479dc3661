/*
 * Bridges a DrawsKit whiteboard transport to string callbacks supplied by the app. Outgoing
 * DrawsKit payloads pass through transport.send to the worker, where they become JSON and go to
 * the sync or the live-stroke sender, chosen by which fields they carry. Inbound JSON from
 * receiveSync and receiveLiveStroke is parsed on the worker and then handed on the main thread to
 * the handler that DrawsKit registered through onMessage. Each queued task captures the generation
 * at call time and does nothing if clear() has advanced it since. Sync messages get one post each,
 * while live strokes collect in a queue and share a single posted drain.
 */
package com.telneria.quarero.adapter.whiteboard.eduskit

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.drawskit.DrawsKitImTransport
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * When non-null, this receives every main-thread runnable in place of the main-looper Handler, so
 * passing { it.run() } runs delivery inline on the worker.
 */
internal class EduskitWhiteboardSyncAdapter(
    private val mainDispatcher: ((Runnable) -> Unit)? = null
) {
    /**
     * Volatile because bindSender and clear write it on the caller's thread while the worker reads
     * it; when null, Sync payloads are dropped without error.
     */
    @Volatile
    private var sender: ((String) -> Unit)? = null

    @Volatile
    private var liveStrokeSender: ((String) -> Unit)? = null

    /**
     * Invoked on the worker thread when serialising, classifying or sending a payload throws.
     */
    @Volatile
    private var sendFailureHandler: ((Exception) -> Unit)? = null

    /**
     * Set by DrawsKit through transport.onMessage and read only inside main-thread posts.
     */
    @Volatile
    private var messageHandler: ((Any) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Serialises outgoing sends and inbound payload parsing on a single daemon thread; live strokes
     * are queued and drained together on the main thread.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "quarero-whiteboard-bridge").apply { isDaemon = true }
    }
    /** Advanced by clear() to invalidate work queued before it. */
    private val generation = AtomicInteger(0)
    /**
     * Parsed strokes waiting for the next drain; a concurrent queue because the worker adds to it
     * while the main thread polls it.
     */
    private val pendingLiveStrokes = ConcurrentLinkedQueue<Any>()
    /**
     * True from the moment a drain is posted until that drain starts, so a burst of strokes causes
     * only one post.
     */
    private val liveStrokeDeliveryPosted = AtomicBoolean(false)

    val transport: DrawsKitImTransport = object : DrawsKitImTransport {
        override fun send(payload: Any) {
            // Captured at call time rather than inside the task, so a clear() between send and
            // execution cancels the send.
            val epoch = generation.get()
            worker.execute {
                if (epoch != generation.get()) return@execute
                try {
                    val payloadJson = payload.toPayloadJson()
                    // classify throws for ambiguous payloads or text that is not a JSON object;
                    // the catch below reports these.
                    when (payload.classify(payloadJson)) {
                        PayloadKind.Sync -> sender?.invoke(payloadJson)
                        PayloadKind.LiveStroke -> liveStrokeSender?.invoke(payloadJson)
                    }
                } catch (error: Exception) {
                    // Exceptions thrown by the bound sender itself are caught here too and
                    // reported the same way.
                    reportSendFailure(error)
                }
            }
        }

        override fun onMessage(handler: (Any) -> Unit) {
            messageHandler = handler
        }

        // Only the inbound handler is unbound; senders and queued tasks are left as they are.
        override fun destroy() {
            messageHandler = null
        }
    }

    /**
     * Replaces all three callbacks together, so bindSender(f) also nulls any live-stroke sender or
     * failure handler bound earlier.
     */
    fun bindSender(
        next: ((String) -> Unit)?,
        liveStroke: ((String) -> Unit)? = null,
        onFailure: ((Exception) -> Unit)? = null
    ) {
        sender = next
        liveStrokeSender = liveStroke
        sendFailureHandler = onFailure
    }

    fun receiveSync(payloadJson: String) {
        val epoch = generation.get()
        worker.execute {
            if (epoch != generation.get()) return@execute
            // Text that is not a JSON object is delivered as the raw String.
            val payload = try {
                JSONObject(payloadJson)
            } catch (ignored: Throwable) {
                payloadJson
            }
            val opId = (payload as? JSONObject)?.optString("op_id") ?: ""
            postToMain {
                // Checked again because clear() may run between the worker step and this
                // main-thread post.
                if (epoch != generation.get()) return@postToMain
                val handler = messageHandler
                Log.d(TAG, "whiteboard sync UI → DrawsKit opId=${opId.ifEmpty { "<missing>" }} handlerBound=${handler != null}")
                handler?.invoke(payload)
            }
        }
    }

    fun receiveLiveStroke(payloadJson: String) {
        val epoch = generation.get()
        worker.execute {
            if (epoch != generation.get()) return@execute
            val payload = try {
                JSONObject(payloadJson)
            } catch (ignored: Throwable) {
                payloadJson
            }
            // Three strokes arriving before a drain runs: the first sets the flag and posts, the
            // next two only enqueue, and one drain delivers all three in order.
            pendingLiveStrokes.add(payload)
            if (liveStrokeDeliveryPosted.compareAndSet(false, true)) {
                postToMain { drainPendingLiveStrokes(epoch) }
            }
        }
    }

    /**
     * The worker is not shut down; raising the generation makes already queued tasks return early,
     * and the adapter stays usable after bindSender is called again.
     */
    fun clear() {
        generation.incrementAndGet()
        sender = null
        liveStrokeSender = null
        sendFailureHandler = null
        messageHandler = null
        pendingLiveStrokes.clear()
        liveStrokeDeliveryPosted.set(false)
    }

    private fun drainPendingLiveStrokes(epoch: Int) {
        // Reset before polling, so a stroke queued after the loop's last poll posts a fresh drain
        // instead of waiting.
        liveStrokeDeliveryPosted.set(false)
        // A drain posted before clear() leaves the queue alone: clear() emptied it, and a stroke
        // queued since then posts its own drain.
        if (epoch != generation.get()) return
        val handler = messageHandler
        // With no handler, queued strokes are discarded rather than kept for a later handler.
        if (handler == null) {
            pendingLiveStrokes.clear()
            return
        }
        while (true) {
            val next = pendingLiveStrokes.poll() ?: break
            try {
                // A failing stroke is logged, and the strokes after it are still delivered.
                handler.invoke(next)
            } catch (error: Exception) {
                Log.e(TAG, "whiteboard live stroke handler failed", error)
            }
        }
    }

    private fun postToMain(block: () -> Unit) {
        val runnable = Runnable { block() }
        if (mainDispatcher != null) {
            mainDispatcher.invoke(runnable)
        } else {
            mainHandler.post(runnable)
        }
    }

    /**
     * Handler errors are logged here so they never escape into the worker task.
     */
    private fun reportSendFailure(error: Exception) {
        val handler = sendFailureHandler
        if (handler == null) {
            Log.e(TAG, "whiteboard sync sender failed without an error handler", error)
            return
        }
        try {
            handler.invoke(error)
        } catch (reportingError: Exception) {
            Log.e(TAG, "whiteboard sync error handler failed", reportingError)
        }
    }

    /**
     * Passes a `String` through unchanged; any other value is wrapped as JSON, falling back to
     * "null" when it cannot be wrapped.
     */
    private fun Any.toPayloadJson(): String =
        if (this is String) this else JSONObject.wrap(this)?.toString() ?: JSON_NULL

    /**
     * Map values count only if stroke_id, phase and op_id are Strings and op is a nested Map;
     * other payloads are read as JSONObject, with payloadJson parsed when needed.
     */
    private fun Any.classify(payloadJson: String): PayloadKind {
        val hasLiveStroke: Boolean
        val hasPersistentSync: Boolean
        if (this is Map<*, *>) {
            hasLiveStroke = (this["stroke_id"] as? String).orEmpty().isNotBlank() &&
                (this["phase"] as? String).orEmpty().isNotBlank()
            hasPersistentSync = (this["op_id"] as? String).orEmpty().isNotBlank() &&
                this["op"] is Map<*, *>
        } else {
            val json = this as? JSONObject ?: JSONObject(payloadJson)
            hasLiveStroke = json.optString("stroke_id", "").isNotBlank() &&
                json.optString("phase", "").isNotBlank()
            hasPersistentSync = json.optString("op_id", "").isNotBlank() &&
                json.optJSONObject("op") != null
        }
        // Both or neither kind is rejected: {"stroke_id":"s1","phase":"move"} is LiveStroke,
        // {"op_id":"a","op":{}} is Sync, and a payload with all four fields throws.
        if (hasLiveStroke == hasPersistentSync) {
            throw IllegalArgumentException("ambiguous DrawsKit sync payload")
        }
        return if (hasLiveStroke) PayloadKind.LiveStroke else PayloadKind.Sync
    }

    private enum class PayloadKind { Sync, LiveStroke }

    private companion object {
        const val TAG = "EduskitWbSync"
        /**
         * Produced by toPayloadJson when JSONObject.wrap returns null; this text then goes through
         * classify like any other.
         */
        const val JSON_NULL = "null"
    }
}
