package com.telneria.quarero

import com.telneria.quarero.adapter.im.openim.ClassroomImSignalEnvelope
import com.telneria.quarero.adapter.im.openim.encodeToJson

/**
 * Serializes a [ClassroomImSignalEnvelope] to JSON.
 */
public fun classroomImEnvelopeToJson(envelope: ClassroomImSignalEnvelope): String = encodeToJson(envelope)
