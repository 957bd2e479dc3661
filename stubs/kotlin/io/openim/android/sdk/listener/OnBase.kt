// Stand-in for the OpenIM Android SDK's listener interfaces (not served here): only the methods
// the OpenIM adapter overrides.
package io.openim.android.sdk.listener

import io.openim.android.sdk.models.Message

interface OnBase<in T> {
    fun onSuccess(data: T?)

    fun onError(errorCode: Int, errorMsg: String?)
}

interface OnMsgSendCallback {
    fun onSuccess(data: Message?)

    fun onError(code: Int, error: String?)
}

interface OnConnListener {
    fun onConnecting()

    fun onConnectFailed(errCode: Int, errMsg: String?)

    fun onKickedOffline()

    fun onUserTokenExpired()

    fun onUserTokenInvalid(errMsg: String?)
}

interface OnConversationListener {
    fun onSyncServerStart(reinstalled: Boolean)

    fun onSyncServerFailed(reinstalled: Boolean)

    fun onSyncServerFinish(reinstalled: Boolean)
}

interface OnAdvanceMsgListener {
    fun onRecvNewMessage(message: Message?)

    fun onRecvOfflineNewMessage(messages: MutableList<Message>?)

    fun onRecvOnlineOnlyMessage(content: String?)
}
