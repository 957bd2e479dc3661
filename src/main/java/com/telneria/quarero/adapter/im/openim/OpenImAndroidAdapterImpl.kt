/*
 * Wraps the OpenIM Android SDK in a blocking, single-session interface for one classroom group's
 * chat messages and signals. login initializes the SDK with storage per server and user, and
 * registers connection, conversation and message listeners that all capture a session number. It
 * then blocks until login succeeds and the first server sync ends, while destroy bumps that number
 * so late callbacks from an older session are ignored. Incoming group messages are filtered to the
 * joined group and passed to the options callbacks as chat messages or signal envelopes.
 * joinClassroomGroup must succeed before sending works or receiving forwards anything.
 */
package com.telneria.quarero.adapter.im.openim

import android.app.Application
import android.os.Looper

import com.google.gson.Gson
import com.google.gson.JsonParseException

import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.listener.OnConversationListener
import io.openim.android.sdk.models.InitConfig
import io.openim.android.sdk.models.Message

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class OpenImAndroidAdapterImpl(
    private val application: Application,
    private val options: OpenImAndroidAdapterOptions,
) : OpenImAndroidAdapter {
    private val client = OpenIMClient.getInstance()
    private val gson = Gson()
    /**
     * Set only after the server confirms membership; while null, receive drops everything and send
     * throws.
     */
    @Volatile private var groupId: String? = null
    /**
     * False from destroy until the next login; gates isCurrent, receive and report.
     */
    @Volatile private var active = false
    private var initialized = false
    /**
     * Incremented by each login and each destroy; listeners compare their captured value through
     * isCurrent, so callbacks from a torn-down SDK session are dropped.
     */
    private val callbackSession = AtomicLong()
    /**
     * Incremented on every published status and on destroy, so an asynchronous membership answer
     * can tell whether something newer was published meanwhile.
     */
    private val connectionFactSequence = AtomicLong()
    private val connectionFactLock = Any()
    /**
     * Non-null only while login waits for the first sync, so a destroy from another thread can end
     * that wait with a failure.
     */
    @Volatile private var cancelInitialSync: (() -> Unit)? = null

    override fun login(params: OpenImLoginParams) {
        require(params.platformId == AdapterTokens.PLATFORM_ANDROID) { "OpenIM Android token must use platform 2" }
        require(
            params.userId.isNotBlank() &&
                params.token.isNotBlank() &&
                params.apiAddr.isNotBlank() &&
                params.wsAddr.isNotBlank()
        ) { "OpenIM credentials are required" }
        // A repeated login tears down the previous SDK instance first, which also invalidates its
        // callbacks.
        if (initialized) {
            destroy()
        }

        // Separate local storage per server and user, keyed by a hex SHA-256 of both.
        val scope = MessageDigest.getInstance("SHA-256")
            .digest("${params.apiAddr}\n${params.userId}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The same server and user pair reuses this directory across logins, while another user on
        // the same server gets a separate one.
        val directory = File(application.filesDir, "openim/$scope")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Cannot create OpenIM storage")
        }
        val config = InitConfig(params.apiAddr, params.wsAddr, directory.absolutePath).apply {
            logLevel = AdapterTokens.LOG_ERROR
            isLogStandardOutput = false
        }

        // The new session is taken before initSDK so the very first callbacks already match it.
        val session = callbackSession.incrementAndGet()
        val sync = CountDownLatch(1)
        val syncFailure = AtomicReference<Exception?>(null)
        cancelInitialSync = {
            finishSync(
                syncFailure,
                sync,
                IllegalStateException("OpenIM initial synchronization cancelled")
            )
        }
        // Must be true before initSDK, or isCurrent would reject the first callbacks.
        active = true
        initialized = client.initSDK(
            application,
            config,
            object : OnConnListener {
                // No explicit session check here, because connection applies isCurrent itself.
                override fun onConnecting() = connection(session, "connecting")

                override fun onConnectFailed(errCode: Int, errMsg: String?) {
                    connection(session, "disconnected", errCode)
                }

                // Ends the sync wait with a failure so login fails at once instead of at the
                // timeout; after login has returned, the extra countDown has no effect.
                override fun onKickedOffline() {
                    if (!isCurrent(session)) return
                    finishSync(
                        syncFailure,
                        sync,
                        IllegalStateException("OpenIM kicked offline")
                    )
                    connection(session, "kicked")
                }

                override fun onUserTokenExpired() {
                    if (!isCurrent(session)) return
                    finishSync(
                        syncFailure,
                        sync,
                        IllegalStateException("OpenIM token expired")
                    )
                    connection(session, "token_expired")
                }

                override fun onUserTokenInvalid(errMsg: String?) {
                    if (!isCurrent(session)) return
                    finishSync(
                        syncFailure,
                        sync,
                        IllegalStateException("OpenIM token invalid")
                    )
                    connection(session, "token_invalid")
                }
            },
        )
        if (!initialized) throw IllegalStateException("OpenIM initSDK failed")
        client.conversationManager.setOnConversationListener(object : OnConversationListener {
            override fun onSyncServerStart(reinstalled: Boolean) =
                connection(session, "connecting")

            override fun onSyncServerFailed(reinstalled: Boolean) {
                if (!isCurrent(session)) return
                finishSync(
                    syncFailure,
                    sync,
                    IllegalStateException("OpenIM initial synchronization failed")
                )
                connection(session, "disconnected")
            }

            override fun onSyncServerFinish(reinstalled: Boolean) {
                if (!isCurrent(session)) return
                finishSync(syncFailure, sync)
                // With no group joined yet, sync completion means connected; after a resync with a
                // group joined, the status depends on whether membership still holds.
                val joinedGroup = groupId
                if (joinedGroup == null) {
                    connection(session, "connected")
                    return
                }
                // Example: the counter becomes 7 here; if onConnectFailed publishes before
                // isJoinGroup answers, the counter moves to 8 and the answer tagged 7 is discarded
                // as stale.
                val factSequence = connectionFactSequence.incrementAndGet()
                client.groupManager.isJoinGroup(
                    joinedGroup,
                    object : OnBase<Boolean> {
                        override fun onSuccess(data: Boolean?) {
                            emit(if (data == true) "connected" else "disconnected")
                        }

                        override fun onError(errorCode: Int, errorMsg: String?) {
                            emit("disconnected")
                        }

                        private fun emit(status: String) {
                            connection(session, status, factSequence = factSequence)
                        }
                    },
                )
            }
        })
        client.messageManager.setAdvancedMsgListener(object : OnAdvanceMsgListener {
            override fun onRecvNewMessage(message: Message?) {
                if (isCurrent(session)) receive(message)
            }

            override fun onRecvOfflineNewMessage(messages: MutableList<Message>?) {
                if (!isCurrent(session)) return
                messages?.forEach(::receive)
            }

            // Online-only messages arrive as raw JSON; a parse failure is reported through onError
            // instead of thrown.
            override fun onRecvOnlineOnlyMessage(content: String?) {
                if (!isCurrent(session) || content.isNullOrBlank()) return
                try {
                    receive(gson.fromJson(content, Message::class.java))
                } catch (_: JsonParseException) {
                    report("invalid online-only message")
                }
            }
        })

        try {
            // awaitValue covers only the login call; the sync latch then separately waits for
            // onSyncServerFinish or a failure callback.
            awaitValue<String>("login") { client.login(it, params.userId, params.token) }
            if (!sync.await(AdapterTokens.OPERATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw IllegalStateException("OpenIM initial synchronization timeout")
            }
            syncFailure.get()?.let { throw it }
            // A concurrent destroy bumps the session and releases the latch without a stored
            // failure in some paths, so this check turns it into an error.
            if (!isCurrent(session)) {
                throw IllegalStateException("OpenIM login cancelled")
            }
            // Cleared so a later destroy does not fire this login's cancel.
            cancelInitialSync = null
        } catch (error: Exception) {
            // Any failure tears the SDK down again; an error from that teardown is attached as
            // suppressed so the original error is what propagates.
            runCatching { destroy() }.exceptionOrNull()?.let(error::addSuppressed)
            throw error
        }
    }

    override fun joinClassroomGroup(classroomId: String) {
        check(active && initialized) { "OpenIM not logged in" }
        // A null result is treated like false, so only an explicit true from the server enables
        // the group.
        val joined = awaitValue<Boolean>("membership") { client.groupManager.isJoinGroup(classroomId, it) }
        check(joined == true) { "OpenIM classroom membership is missing" }
        groupId = classroomId
    }

    override fun sendClassroomSignal(envelope: ClassroomImSignalEnvelope) {
        val message = client.messageManager.createCustomMessage(
            encodeToJson(envelope),
            "",
            CLASSROOM_IM_SIGNAL_DESC,
        )
        // Signals pass onlineOnly as true to sendMessage, while text messages pass false.
        send(message, onlineOnly = true)
    }

    override fun sendTextMessage(content: String) {
        val message = client.messageManager.createTextMessage(content)
        send(message, onlineOnly = false)
    }

    private fun send(message: Message, onlineOnly: Boolean) {
        // Needs a successful joinClassroomGroup since the last destroy, which resets the group.
        val target = groupId ?: throw IllegalStateException("OpenIM classroom group is not ready")
        awaitValue<Any>("send") { callback ->
            client.messageManager.sendMessage(
                OpenImMsgSendCallback(callback),
                message,
                "",
                target,
                null,
                onlineOnly,
            )
        }
    }

    override fun logout() = destroy()

    /**
     * Flags and counters change first so callbacks arriving during logout are ignored, then any
     * login waiting for sync is released.
     */
    override fun destroy() {
        active = false
        callbackSession.incrementAndGet()
        connectionFactSequence.incrementAndGet()
        cancelInitialSync?.invoke()
        cancelInitialSync = null
        groupId = null
        // Without a live SDK instance only the local state is reset.
        if (!initialized) return
        try {
            awaitValue<String>("logout") { client.logout(it) }
        } finally {
            // Runs even if logout fails or times out, so the SDK is always uninitialized here.
            client.unInit()
            initialized = false
        }
    }

    private fun receive(message: Message?) {
        if (!active || message == null) return
        val currentGroup = groupId ?: return
        // Session type 3 is a group conversation.
        if (message.groupID != currentGroup || message.sessionType != AdapterTokens.SESSION_GROUP) {
            return
        }
        val sender = message.sendID
        // Messages without a sender are dropped.
        if (sender.isNullOrBlank()) return
        when (message.contentType) {
            // Plain text message.
            AdapterTokens.MESSAGE_TEXT -> {
                val content = message.textElem?.content ?: return
                val identity = message.clientMsgID ?: return
                // An empty message id is dropped like a missing one.
                if (identity.isEmpty()) return
                options.onMessage?.invoke(
                    OpenImChatMessage(identity, message.sendID, content, message.sendTime, currentGroup)
                )
            }
            // Custom message carrying a classroom signal.
            AdapterTokens.MESSAGE_CUSTOM -> {
                val custom = message.customElem ?: return
                if (custom.description != CLASSROOM_IM_SIGNAL_DESC) return
                val envelope = parseSignalEnvelope(custom.data) ?: return
                // An envelope without a classroom id is accepted and filled with the current
                // group; one naming another group is dropped.
                if (!envelope.classroomId.isNullOrEmpty() && envelope.classroomId != currentGroup) {
                    return
                }
                // senderId always comes from the message's sendID rather than from the payload.
                options.onSignal?.invoke(
                    envelope.copy(
                        classroomId = currentGroup,
                        senderId = message.sendID,
                    )
                )
            }
        }
    }

    private fun report(message: String, code: Int? = null) {
        // Nothing is reported once destroy has cleared active.
        if (active) options.onError?.invoke(OpenImError(code, "OpenIM $message"))
    }

    // Blocks the calling (non-main) thread until the SDK callback fires or 30 seconds pass.
    private fun <T> awaitValue(operation: String, start: (OnBase<T?>) -> Unit): T? {
        // Waiting up to the timeout on the main thread would freeze the UI, so such calls are
        // refused.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "OpenIM operations must run off the main thread"
        }
        val latch = CountDownLatch(1)
        val error = AtomicReference<Exception?>(null)
        val result = AtomicReference<T?>(null)
        start(object : OnBase<T?> {
            override fun onSuccess(data: T?) {
                result.set(data)
                latch.countDown()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                error.set(IllegalStateException("OpenIM $operation failed ($errorCode)"))
                latch.countDown()
            }
        })
        // A callback that arrives after a timeout only writes to these local references, which
        // nothing reads any more.
        if (!latch.await(AdapterTokens.OPERATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw IllegalStateException("OpenIM $operation timeout")
        }
        // An error takes precedence; on success the data is returned, which may be null.
        error.get()?.let { throw it }
        return result.get()
    }

    private fun isCurrent(session: Long): Boolean =
        active && callbackSession.get() == session

    private fun finishSync(
        syncFailure: AtomicReference<Exception?>,
        sync: CountDownLatch,
        failure: Exception? = null,
    ) {
        // Only the first failure is kept; for example, kicked then token expired records kicked. A
        // call with no failure just counts down.
        failure?.let { syncFailure.compareAndSet(null, it) }
        sync.countDown()
    }

    // Publishes a connection status; a stale fact sequence means a newer status already superseded it.
    private fun connection(
        session: Long,
        status: String,
        errorCode: Int? = null,
        factSequence: Long? = null,
    ) {
        // The lock makes the staleness check and the increment one step relative to other
        // publications.
        synchronized(connectionFactLock) {
            if (
                !isCurrent(session) ||
                factSequence != null && connectionFactSequence.get() != factSequence
            ) {
                return
            }
            connectionFactSequence.incrementAndGet()
            options.onConnection?.invoke(status)
            // With no onConnection listener, any status except connecting or connected falls back
            // to onError; for example, onConnectFailed with code 5 gives OpenImError(5, "OpenIM
            // disconnected").
            if (options.onConnection == null && status !in listOf("connecting", "connected")) {
                report(status, errorCode)
            }
        }
    }
}
