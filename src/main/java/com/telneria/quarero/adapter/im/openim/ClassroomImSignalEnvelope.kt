/*
 * Describes one classroom signal. Its id and type are required, the metadata fields are optional,
 * and the free-form data map defaults to empty.
 */
package com.telneria.quarero.adapter.im.openim

data class ClassroomImSignalEnvelope(
    val v: Int? = null,
    val signalId: String,
    val type: String,
    val classroomId: String? = null,
    val appId: String? = null,
    val ts: String? = null,
    val senderId: String? = null,
    val data: Map<String, Any?> = emptyMap()
)
