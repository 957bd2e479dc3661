// Stand-in for an OpenIM server, in process: accounts and group members are registered by
// whoever issues the credentials (the stub backend, or a test); group messages are stored and
// handed to the group's other connected clients.
package io.openim.android.sdk

import io.openim.android.sdk.models.Message
import io.openim.android.sdk.models.TextElem
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object OpenIMServer {
    private val tokens = ConcurrentHashMap<String, String>()
    private val members = ConcurrentHashMap<String, MutableSet<String>>()
    private val messages = CopyOnWriteArrayList<Message>()
    private val clients = CopyOnWriteArrayList<OpenIMClient>()

    fun registerAccount(userId: String, token: String) {
        tokens[userId] = token
    }

    fun addGroupMember(groupId: String, userId: String) {
        members.getOrPut(groupId) { ConcurrentHashMap.newKeySet() }.add(userId)
    }

    fun groupMessages(groupId: String): List<Message> = messages.filter { it.groupID == groupId }

    /** Delivers a text message from another user to the group, as if that user had sent it. */
    fun deliverText(groupId: String, senderId: String, text: String): Message {
        val message = Message(
            clientMsgID = UUID.randomUUID().toString(),
            sendID = senderId,
            groupID = groupId,
            sessionType = 3,
            contentType = 101,
            sendTime = System.currentTimeMillis(),
            textElem = TextElem(text),
        )
        check(post(message)) { "$senderId is not a member of $groupId" }
        return message
    }

    internal fun checkToken(userId: String, token: String): Boolean = tokens[userId] == token

    internal fun isMember(groupId: String, userId: String): Boolean = members[groupId]?.contains(userId) == true

    internal fun connect(client: OpenIMClient) {
        if (client !in clients) clients += client
    }

    internal fun disconnect(client: OpenIMClient) {
        clients -= client
    }

    internal fun post(message: Message): Boolean {
        val groupId = message.groupID ?: return false
        val sender = message.sendID.ifEmpty { return false }
        if (!isMember(groupId, sender)) return false
        messages += message
        clients.filter { val uid = it.userId; uid != null && uid != sender && isMember(groupId, uid) }
            .forEach { it.deliver(message) }
        return true
    }
}
