// Stand-in for the OpenIM Android SDK's client (io.openim:*, not served here): the calls the
// OpenIM adapter makes, backed by the in-process OpenIMServer. Callbacks come from one worker
// thread, as the real SDK's do.
package io.openim.android.sdk

import android.app.Application
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.CustomElem
import io.openim.android.sdk.models.InitConfig
import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.TextElem
import java.util.UUID
import java.util.concurrent.Executors

class OpenIMClient private constructor() {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "openim-callbacks").apply { isDaemon = true } }
    @Volatile private var config: InitConfig? = null
    @Volatile private var connListener: OnConnListener? = null
    @Volatile internal var userId: String? = null
        private set

    val conversationManager = ConversationManager()
    val groupManager = GroupManager()
    val messageManager = MessageManager()

    fun initSDK(application: Application, config: InitConfig, listener: OnConnListener): Boolean {
        if (config.apiAddr.isBlank() || config.wsAddr.isBlank()) return false
        this.config = config
        connListener = listener
        return true
    }

    /**
     * initSDK here only checks that both addresses are non-blank and never contacts them, and
     * login checks the token against OpenIMServer's registered accounts, unlike the real SDK,
     * which connects to the server those addresses name.
     */
    fun login(callback: OnBase<String>, userId: String, token: String) = post {
        if (config == null) return@post callback.onError(ERR_NOT_INIT, "sdk not initialized")
        connListener?.onConnecting()
        if (!OpenIMServer.checkToken(userId, token)) {
            connListener?.onConnectFailed(ERR_TOKEN, "token invalid")
            return@post callback.onError(ERR_TOKEN, "token invalid")
        }
        this.userId = userId
        OpenIMServer.connect(this)
        callback.onSuccess("")
        // Sync start and finish fire back to back with nothing synced in between, where the real
        // SDK pulls conversation data from the server.
        conversationManager.listener?.onSyncServerStart(false)
        conversationManager.listener?.onSyncServerFinish(false)
    }

    fun logout(callback: OnBase<String>) = post {
        OpenIMServer.disconnect(this)
        userId = null
        callback.onSuccess("")
    }

    fun unInit() {
        OpenIMServer.disconnect(this)
        userId = null
        config = null
        connListener = null
        conversationManager.listener = null
        messageManager.listener = null
    }

    internal fun deliver(message: Message) = post { messageManager.listener?.onRecvNewMessage(message) }

    private fun post(block: () -> Unit) {
        worker.execute(block)
    }

    inner class ConversationManager {
        @Volatile internal var listener: OnConversationListener? = null

        fun setOnConversationListener(listener: OnConversationListener) {
            this.listener = listener
        }
    }

    inner class GroupManager {
        fun isJoinGroup(groupId: String, callback: OnBase<Boolean>) = post {
            val uid = userId ?: return@post callback.onError(ERR_NOT_LOGIN, "not logged in")
            callback.onSuccess(OpenIMServer.isMember(groupId, uid))
        }
    }

    inner class MessageManager {
        @Volatile internal var listener: OnAdvanceMsgListener? = null

        fun setAdvancedMsgListener(listener: OnAdvanceMsgListener) {
            this.listener = listener
        }

        fun createTextMessage(text: String): Message =
            Message(clientMsgID = UUID.randomUUID().toString(), contentType = 101, textElem = TextElem(text))

        fun createCustomMessage(data: String, extension: String, description: String): Message =
            Message(clientMsgID = UUID.randomUUID().toString(), contentType = 110, customElem = CustomElem(data, extension, description))

        fun sendMessage(
            callback: OnMsgSendCallback,
            message: Message,
            recvUid: String,
            groupId: String,
            offlinePushInfo: Any?,
            isOnlineOnly: Boolean,
        ) = post {
            val uid = userId ?: return@post callback.onError(ERR_NOT_LOGIN, "not logged in")
            message.sendID = uid
            message.groupID = groupId
            message.sessionType = 3
            message.sendTime = System.currentTimeMillis()
            if (OpenIMServer.post(message)) callback.onSuccess(message)
            else callback.onError(ERR_NOT_MEMBER, "not a member of $groupId")
        }
    }

    companion object {
        const val ERR_NOT_INIT = 10001
        const val ERR_NOT_LOGIN = 10002
        const val ERR_TOKEN = 1501
        const val ERR_NOT_MEMBER = 1204

        private val instance = OpenIMClient()

        @JvmStatic
        fun getInstance(): OpenIMClient = instance
    }
}
