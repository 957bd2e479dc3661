/*
 * Adapts an OnBase<Message> into the SDK's OnMsgSendCallback, forwarding each send outcome as it
 * arrives.
 */
package com.telneria.quarero.adapter.im.openim

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.Message

// ── Send callback bridge ──────────────────────────────────────────────────────

internal class OpenImMsgSendCallback(
    private val callback: OnBase<Message>
) : OnMsgSendCallback {
    /**
     * The sent message may be null and is passed on as is.
     */
    override fun onSuccess(data: Message?) = callback.onSuccess(data)
    /**
     * A null error text is handed on, not replaced.
     */
    override fun onError(code: Int, error: String?) = callback.onError(code, error)
}
