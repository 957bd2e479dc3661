/*
 * Drives TelemetryHost through execute, whose JSON "type" picks persisting, restoring or
 * uploading, against a local StubClassroomBackend.
 */
package com.telneria.quarero

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StubClassroomBackend

@RunWith(RobolectricTestRunner::class)
class TelemetryHostTest {
    private val host = TelemetryHost(RuntimeEnvironment.getApplication())
    /**
     * Its one user's token, tok-s1, is sent as the bearer header in uploads.
     */
    private val backend = StubClassroomBackend().apply {
        addUser(StubClassroomBackend.User("s1", "tok-s1", "Sam", "student"))
        start()
    }

    @After
    fun stop() = backend.stop()

    /**
     * A null value is sent as JSONObject.NULL, which makes the host delete the key, as the first
     * test shows.
     */
    private fun persist(key: String, value: String?) =
        host.execute(JSONObject().put("type", "telemetry_persist").put("key", key).put("value", value ?: JSONObject.NULL))

    private fun restore(prefix: String) =
        JSONArray(host.execute(JSONObject().put("type", "telemetry_restore").put("key", prefix)) as String).let { a -> (0 until a.length()).map { a.getString(it) } }

    /**
     * Headers are name and value pairs, with none when there is no token; uploads reach the
     * backend anyway, so this url is not where the host posts.
     */
    private fun upload(body: String, token: String?) = host.execute(
        JSONObject().put("type", "telemetry_upload").put("url", "http://127.0.0.1:9/unused").put("body", body)
            .put("headers", JSONArray().apply { token?.let { put(JSONArray().put("Authorization").put("Bearer $it")) } }),
    )

    @Test
    fun outboxPersistsRestoresByPrefixInKeyOrderAndDeletesOnNull() {
        persist("outbox/2", "b")
        persist("outbox/1", "a")
        persist("outbox_x", "other")
        persist("outbox/1", "a2")
        // Restore returns values in key order, not write order, and a rewrite replaces the old
        // value; the prefix "outbox/" does not match "outbox_x".
        assertEquals(listOf("a2", "b"), restore("outbox/"))
        assertEquals(listOf("other"), restore("outbox_"))
        persist("outbox/2", null)
        assertEquals(listOf("a2"), restore("outbox/"))
        assertNull(host.execute(JSONObject().put("type", "unknown")))
    }

    @Test
    fun uploadGoesToTheIngestEndpointAndMapsStatuses() {
        host.ingestEndpoint = backend.baseUrl + "/"
        upload("{\"event\":\"a\"}\n{\"event\":\"b\"}\n", "tok-s1")
        assertEquals(listOf("{\"event\":\"a\"}", "{\"event\":\"b\"}"), backend.telemetryLines)
        // A missing token gives PERMISSION_DENIED, and a body of only a newline gives
        // INVALID_ARGUMENT.
        assertEquals(SdkErrorCode.PERMISSION_DENIED, (runCatching { upload("{}", null) }.exceptionOrNull() as SdkError).kind)
        assertEquals(SdkErrorCode.INVALID_ARGUMENT, (runCatching { upload("\n", "tok-s1") }.exceptionOrNull() as SdkError).kind)
        host.ingestEndpoint = backend.baseUrl + "/v1/nothing/v1/telemetry/events"
        val missing = runCatching { upload("{}", "tok-s1") }.exceptionOrNull() as SdkError
        // A 404 from a wrong path maps to NETWORK_ERROR, with the status in the message.
        assertEquals(SdkErrorCode.NETWORK_ERROR to "telemetry upload failed: HTTP 404", missing.kind to missing.message)
        // A second host on the same application reports the same device id.
        assertEquals(host.deviceId, TelemetryHost(RuntimeEnvironment.getApplication()).deviceId)
    }
}
