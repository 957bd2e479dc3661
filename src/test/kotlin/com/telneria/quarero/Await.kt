package com.telneria.quarero

import android.os.Looper
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf

/** Runs blocking SDK work off the Robolectric main thread, as an app must. */
private val offMainWorker = Executors.newCachedThreadPool { Thread(it, "test-off-main").apply { isDaemon = true } }

fun <T> offMain(block: () -> T): T = try {
    offMainWorker.submit(block).get()
} catch (e: java.util.concurrent.ExecutionException) {
    // Rethrows the block's own exception, so tests can catch SdkError directly instead of
    // ExecutionException.
    throw e.cause!!
}

/** Idles the main looper until [condition] holds, for work that other threads post. */
fun waitFor(condition: () -> Boolean) {
    // Polls for at most about five seconds: 500 rounds, each sleeping 10 ms.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}
