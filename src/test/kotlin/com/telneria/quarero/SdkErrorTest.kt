/*
 * Checks that a core failure's "Name: detail" text maps to an SDK error kind and message.
 */
package com.telneria.quarero

import org.junit.Assert.assertEquals
import org.junit.Test
import quarero.QuareroException

class SdkErrorTest {
    private fun map(message: String) = QuareroException.Failure(message).toSdkError().let { it.kind to it.message }

    @Test
    fun coreFailureNamesMapToSdkErrors() {
        assertEquals(SdkErrorCode.CLASSROOM_NOT_FOUND to "no c1", map("RoomNotFound: no c1"))
        // Spaces around the name and detail are trimmed, an empty detail keeps the whole text, and
        // lowercase or unknown names give INTERNAL.
        assertEquals(SdkErrorCode.PERMISSION_DENIED to "teacher only", map(" PermissionDenied :teacher only "))
        assertEquals(SdkErrorCode.CLASSROOM_ENDED to "ClassroomEnded:", map("ClassroomEnded:"))
        assertEquals(SdkErrorCode.INTERNAL to "Timeout", map("Timeout"))
        assertEquals(SdkErrorCode.INTERNAL to "x", map("invalidstate: x"))
        assertEquals(SdkErrorCode.INTERNAL to "Internal error", map(" "))
        assertEquals(10003, QuareroException.Failure("InvalidArgument: blank").toSdkError().code)
    }
}
