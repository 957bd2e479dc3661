package com.telneria.quarero

import android.view.TextureView
import kotlin.jvm.internal.Ref

/**
 * Re-posts itself on the texture until it becomes available, giving up after 16 attempts.
 */
internal class TextureReadyRetry(
    private val texture: TextureView,
    private val attempts: Ref.IntRef,
    private val onReady: () -> Unit,
) : Runnable {
    override fun run() {
        // Runs onReady once the texture is available or after 16 re-posts, whichever comes first.
        if (texture.isAvailable || attempts.element >= 16) {
            onReady()
            return
        }
        // The attempt counter is shared through the Ref, so each re-post advances it.
        attempts.element += 1
        texture.post(this)
    }
}
