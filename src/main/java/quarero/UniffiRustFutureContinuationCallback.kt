package quarero

import com.sun.jna.Callback

/**
 * Called by the native side when a polled future can make progress.
 */
internal interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * As a JNA Callback, this may be invoked by the native side from any thread.
     */
    fun callback(`data`: Long, `pollResult`: Byte)
}
