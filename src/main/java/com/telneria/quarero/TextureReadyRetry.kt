package com.telneria.quarero

import android.view.TextureView

/**
 * Re-posts itself on the texture until it becomes available, giving up after 16 attempts.
 */
internal class TextureReadyRetry(
    private val texture: TextureView,
    private val onReady: () -> Unit,
) : Runnable {
    private var attempts = 0

    override fun run() {
        // Runs onReady once the texture is available or after 16 re-posts, whichever comes first.
        if (texture.isAvailable || attempts >= 16) {
            onReady()
            return
        }
        // The same runnable is re-posted, so its counter advances with each re-post.
        attempts += 1
        texture.post(this)
    }
}
