/*
 * Handles JSON action objects by their "type" string, and supports three operations: saving or
 * removing a keyed string in a SQLite outbox, returning the stored values under a key prefix as a
 * JSON array string, and POSTing a body over HTTP. It also keeps a per-install device id in
 * SharedPreferences and exposes fixed platform and SDK version strings. An upload goes to
 * ingestEndpoint when that is set, and otherwise to the URL the action carries. Any non-2xx
 * response is thrown as an SdkError.
 */
package com.telneria.quarero

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** Executes telemetry host actions: persisting and restoring outbox entries and
 * uploading event batches. */
internal class TelemetryHost(context: Context) {
    private object Tokens {
        const val PREFS_NAME = "quarero.telemetry"
        const val DEVICE_ID_KEY = "device_id"
        const val PLATFORM = "android"
        const val CONTENT_TYPE = "application/x-ndjson"
        const val SDK_VERSION = "0.1.0"
        const val CONNECT_TIMEOUT_MS = 5_000
        const val READ_TIMEOUT_MS = 5_000
        const val HTTP_OK_RANGE_START = 200
        const val HTTP_OK_RANGE_END = 299
        const val HTTP_BAD_REQUEST = 400
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_FORBIDDEN = 403
        const val HTTP_PAYLOAD_TOO_LARGE = 413
        const val ENDPOINT_PATH = "/v1/telemetry/events"
    }

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(Tokens.PREFS_NAME, Context.MODE_PRIVATE)
    private val outbox = TelemetryOutboxDatabase(context.applicationContext)
    /**
     * Computed once, on first access. A missing or blank stored value is replaced with a random
     * UUID, which apply() writes back asynchronously so later instances reuse it.
     */
    val deviceId: String by lazy {
        prefs.getString(Tokens.DEVICE_ID_KEY, null)?.takeIf(String::isNotBlank)
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(Tokens.DEVICE_ID_KEY, it).apply()
            }
    }
    /**
     * Volatile, so a value set on one thread is seen by uploads on another. Null or blank means
     * the action's own URL is used.
     */
    @Volatile var ingestEndpoint: String? = null

    val platform: String
        get() = Tokens.PLATFORM
    val sdkVersion: String
        get() = Tokens.SDK_VERSION

    /**
     * Only restore returns a value; persist, upload and unknown types return null. A missing
     * required field makes getString throw a JSONException.
     */
    fun execute(action: JSONObject): Any? {
        return when (action.getString("type")) {
            "telemetry_persist" -> {
                val key = action.getString("key")
                // A JSON null value deletes the key instead of storing anything.
                if (action.isNull("value")) outbox.delete(key)
                else outbox.put(key, action.getString("value"))
                null
            }
            "telemetry_restore" -> {
                val prefix = action.getString("key")
                // Values come back ordered by key, so entries sharing the prefix keep a stable
                // order across calls.
                JSONArray(outbox.list(prefix)).toString()
            }
            "telemetry_upload" -> {
                // Upload failures reach the caller as thrown exceptions, not as a return value.
                upload(
                    resolveUploadUrl(action.getString("url")),
                    readHeaders(action),
                    action.optString("body"),
                )
                null
            }
            else -> null
        }
    }

    private fun resolveUploadUrl(coreUrl: String): String {
        // A trailing slash is dropped, and the fixed path is then appended unless it is already
        // there, so configuring either the base or the full path gives the same target.
        val endpoint = ingestEndpoint?.trim()?.trimEnd('/')
        if (endpoint.isNullOrEmpty()) return coreUrl
        return if (endpoint.endsWith(Tokens.ENDPOINT_PATH)) endpoint
        else endpoint + Tokens.ENDPOINT_PATH
    }

    /**
     * Headers arrive as an array of two-element [name, value] arrays. With no array the result is
     * an empty list, and a malformed entry throws.
     */
    private fun readHeaders(action: JSONObject): List<Pair<String, String>> {
        val headers = action.optJSONArray("headers") ?: return emptyList()
        return (0 until headers.length()).map { index ->
            val pair = headers.getJSONArray(index)
            pair.getString(0) to pair.getString(1)
        }
    }

    private fun upload(url: String, headers: List<Pair<String, String>>, body: String) {
        val content = body.toByteArray(Charsets.UTF_8)
        var code = 0
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = Tokens.CONNECT_TIMEOUT_MS
            readTimeout = Tokens.READ_TIMEOUT_MS
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", Tokens.CONTENT_TYPE)
            // Set after Content-Type, so an action header with that name replaces the default.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        try {
            // Declares the exact UTF-8 byte count up front, which is the content length and not
            // the character count.
            conn.setFixedLengthStreamingMode(content.size)
            conn.outputStream.use { it.write(content) }
            code = conn.responseCode
        } finally {
            // Runs even when the write fails; the exception then propagates before the status
            // mapping below is reached.
            conn.disconnect()
        }
        // 400 and 413 map to INVALID_ARGUMENT, and 401 and 403 map to PERMISSION_DENIED. Every
        // other non-2xx code, including redirects and 5xx, maps to NETWORK_ERROR.
        val error = when {
            code in Tokens.HTTP_OK_RANGE_START..Tokens.HTTP_OK_RANGE_END -> null
            code == Tokens.HTTP_BAD_REQUEST || code == Tokens.HTTP_PAYLOAD_TOO_LARGE ->
                SdkErrorCode.INVALID_ARGUMENT
            code == Tokens.HTTP_UNAUTHORIZED || code == Tokens.HTTP_FORBIDDEN ->
                SdkErrorCode.PERMISSION_DENIED
            else -> SdkErrorCode.NETWORK_ERROR
        }
        if (error != null) {
            throw SdkError(error, "telemetry upload failed: HTTP $code")
        }
    }
}
