/*
 * Defines the classroom IM adapter contract, a factory that builds the implementation from the
 * application context, and JSON encoding of signal envelopes. Encoding goes through jsonValue,
 * which recursively turns maps, collections and primitives into org.json values.
 */
package com.telneria.quarero.adapter.im.openim

import android.app.Application
import android.content.Context
import io.openim.android.sdk.OpenIMClient
import org.json.JSONArray
import org.json.JSONObject

interface OpenImAndroidAdapter {
    fun login(params: OpenImLoginParams)

    fun joinClassroomGroup(classroomId: String)

    fun sendClassroomSignal(envelope: ClassroomImSignalEnvelope)

    fun sendTextMessage(content: String)

    fun logout()

    fun destroy()
}

/**
 * The call to getInstance is made only for its side effect, which forces the SDK singleton to be
 * created early.
 */
fun preloadOpenImNative() {
  OpenIMClient.getInstance()
}

fun createOpenImAndroidAdapter(
  context: Context,
  options: OpenImAndroidAdapterOptions = OpenImAndroidAdapterOptions(),
): OpenImAndroidAdapter {
  // The cast throws ClassCastException if applicationContext is not an Application.
  val appContext = context.applicationContext as Application
  return OpenImAndroidAdapterImpl(appContext, options)
}

/**
 * Null optional fields are left out rather than written as JSON null. The data field is always
 * written, and an empty map gives {}.
 */
fun ClassroomImSignalEnvelope.encodeToJson(): String {
  val obj = JSONObject()
  v?.let { obj.put("v", it) }
  obj.put("signalId", signalId)
  obj.put("type", type)
  classroomId?.let { obj.put("classroomId", it) }
  appId?.let { obj.put("appId", it) }
  ts?.let { obj.put("ts", it) }
  senderId?.let { obj.put("senderId", it) }
  obj.put("data", jsonValue(data))
  return obj.toString()
}

/**
 * The JvmName keeps this wrapper from clashing on the JVM with the extension, which also compiles
 * to a static method that takes the envelope.
 */
@JvmName("encodeEnvelopeToJson") fun encodeToJson(envelope: ClassroomImSignalEnvelope): String = envelope.encodeToJson()

private fun ClassroomImSignalEnvelope.toJson(): String = encodeToJson()

fun jsonValue(value: Any?): Any {
  // Floats widen to Double and unknown types fall back to toString(), so the result is never null.
  return when (value) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray -> value
    is Map<*, *> -> {
      JSONObject().apply {
        for ((key, nested) in value) {
          // Entries with keys that are not Strings are dropped, so mapOf(1 to "a") encodes as {}.
          if (key is String) put(key, jsonValue(nested))
        }
      }
    }
    is Collection<*> -> JSONArray().apply {
      for (item in value) put(jsonValue(item))
    }
    is Boolean, is Int, is Long, is Double, is String -> value
    is Float -> value.toDouble()
    else -> value.toString()
  }
}
