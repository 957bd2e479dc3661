/*
 * Checks that parseSignalEnvelope normalizes or rejects JSON classroom signals and that encoding
 * gives back the same envelope.
 */
package com.telneria.quarero.adapter.im.openim

import com.telneria.quarero.classroomImEnvelopeToJson
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalParserTest {
    /**
     * Wraps one member object in a classroom.presence envelope.
     */
    private fun presence(member: String) =
        parseSignalEnvelope("""{"signalId":"p","type":"classroom.presence","data":{"members":[$member]}}""")

    @Test
    fun envelopesParseAndEncodeBack() {
        // Outer spaces and the spaces around signalId are trimmed, an empty ts is dropped, and
        // data keeps nested lists with nulls.
        val envelope = parseSignalEnvelope(""" {"v":1,"signalId":" s1 ","type":"whiteboard.sync","classroomId":"c1","ts":"","data":{"op_id":"o","n":[1,null]}} """)!!
        assertEquals(ClassroomImSignalEnvelope(1, "s1", "whiteboard.sync", "c1", data = mapOf("op_id" to "o", "n" to listOf(1, null))), envelope)
        assertEquals(envelope, parseSignalEnvelope(encodeToJson(envelope)))
        assertEquals(encodeToJson(envelope), classroomImEnvelopeToJson(envelope))
        // Optional fields given as JSON null equal leaving them out.
        assertEquals(ClassroomImSignalEnvelope(signalId = "s2", type = "classroom.started"), parseSignalEnvelope("""{"signalId":"s2","type":"classroom.started","classroomId":null,"appId":null,"ts":null}"""))
        // A null map value is written as JSONObject.NULL, not omitted.
        assertEquals(JSONObject.NULL, JSONObject(ClassroomImSignalEnvelope(signalId = "x", type = "classroom.started", data = mapOf("a" to null)).encodeToJson()).getJSONObject("data").get("a"))
    }

    @Test
    fun invalidEnvelopesAreRejected() {
        // Unknown types, blank ids, text that isn't JSON and null input all give null rather than
        // throwing.
        assertNull(parseSignalEnvelope("""{"signalId":"s","type":"classroom.unknown"}"""))
        assertNull(parseSignalEnvelope("""{"signalId":" ","type":"classroom.started"}"""))
        assertNull(parseSignalEnvelope("not json"))
        assertNull(parseSignalEnvelope(null))
    }

    @Test
    fun presenceMembersAndOrderingsAreNormalized() {
        val members = presence("""{"eduUserId":"u1","orderings":[{"family":"f","generation":3.0,"revision":"9223372036854775807"}]}""")!!.data["members"]
        // A whole-number generation 3.0 becomes the string "3", and a revision at the Long maximum
        // survives as a string.
        assertEquals(listOf(mapOf("eduUserId" to "u1", "orderings" to listOf(mapOf("family" to "f", "generation" to "3", "revision" to "9223372036854775807")))), members)
        assertEquals("u2", (presence("""{"eduUserId":"u2"}""")!!.data["members"] as List<*>).let { (it[0] as Map<*, *>)["eduUserId"] })
        // Unlike signalId, eduUserId is not trimmed: a leading space rejects the whole envelope.
        assertNull(presence("""{"eduUserId":" u1"}"""))
        // A fractional generation, one above Long.MAX_VALUE and a negative one each reject the
        // envelope.
        assertNull(presence("""{"eduUserId":"u1","orderings":[{"family":"f","generation":3.5,"revision":1}]}"""))
        assertNull(presence("""{"eduUserId":"u1","orderings":[{"family":"f","generation":"9223372036854775808","revision":1}]}"""))
        assertNull(presence("""{"eduUserId":"u1","orderings":[{"family":"f","generation":-1,"revision":1}]}"""))
        // A presence signal without members is rejected.
        assertNull(parseSignalEnvelope("""{"signalId":"p","type":"classroom.presence","data":{}}"""))
    }
}
