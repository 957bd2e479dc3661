package com.telneria.quarero.adapter.im.openim

/**
 * Android-side IM operations used by the classroom: login, group join, signalling, teardown.
 */
interface OpenImAndroidAdapter {
    fun login(params: OpenImLoginParams)

    fun joinClassroomGroup(classroomId: String)

    fun sendClassroomSignal(envelope: ClassroomImSignalEnvelope)

    fun sendTextMessage(content: String)

    fun logout()

    fun destroy()
}
