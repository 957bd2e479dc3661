/*
 * Turns a raw JSON string or a JSONObject into a ClassroomImSignalEnvelope, returning null instead
 * of throwing when input is blank, unparseable or invalid. The string overload trims and parses,
 * then hands off to the object overload. That overload requires a type accepted by
 * isClassroomImSignalType and a non-blank signalId, and converts "data" into plain Kotlin maps and
 * lists. For PRESENCE signals it also rewrites the members list so that ordering numbers become
 * canonical decimal strings.
 */
package com.telneria.quarero.adapter.im.openim

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound for 19-digit ordering strings; the string comparison matches numeric order only
 * because both sides have equal length.
 */
private const val MAX_SIGNED_INT64_DECIMAL = "9223372036854775807"
/**
 * Digits with no sign and no leading zero: "0" and "42" match, "007", "-1" and "" do not.
 */
private val NON_NEGATIVE_DECIMAL = Regex("^(0|[1-9][0-9]*)$")

/** Parses and validates a JSON signal string into a [ClassroomImSignalEnvelope]. */
fun parseSignalEnvelope(raw: String?): ClassroomImSignalEnvelope? {
    if (raw.isNullOrBlank()) return null
    return try {
        parseSignalEnvelope(JSONObject(raw.trim()))
    } catch (e: Exception) {
        null
    }
}

/** Parses and validates a signal [JSONObject] into a [ClassroomImSignalEnvelope]. */
fun parseSignalEnvelope(obj: JSONObject): ClassroomImSignalEnvelope? {
    val type = obj.optString("type", "").trim()
    if (type.isEmpty() || !isClassroomImSignalType(type)) return null
    val signalId = obj.optString("signalId", "").trim()
    if (signalId.isEmpty()) return null
    val rawData = obj.optJSONObject("data")
    // A missing or non-object "data" yields an empty map rather than rejecting the signal.
    val data: Map<String, Any?> = when {
        rawData != null -> rawData.toMap()
        else -> emptyMap()
    }
    val normalizedData = when (type) {
        ClassroomImSignalType.PRESENCE -> {
            // One invalid member drops the whole presence signal.
            val members = normalizePresenceMembers(data) ?: return null
            // Replaces only the members key; other data keys are kept.
            data + ("members" to members)
        }
        else -> data
    }
    // optInt gives 0 for a "v" that is present but not numeric; blank classroomId, appId and ts
    // become null.
    return ClassroomImSignalEnvelope(
        v = if (!obj.has("v") || obj.isNull("v")) null else obj.optInt("v"),
        signalId = signalId,
        type = type,
        classroomId = if (obj.isNull("classroomId")) null else obj.optString("classroomId", "").takeIf(String::isNotBlank),
        appId = if (obj.isNull("appId")) null else obj.optString("appId", "").takeIf(String::isNotBlank),
        ts = if (obj.isNull("ts")) null else obj.optString("ts", "").takeIf(String::isNotBlank),
        data = normalizedData,
    )
}

/**
 * Returns null if members is not a list, or if any entry is not a map, has a missing, empty or
 * whitespace-padded eduUserId, or carries a malformed ordering.
 */
private fun normalizePresenceMembers(data: Map<String, Any?>): List<Map<String, Any?>>? {
    val memberValues = data["members"] as? List<*> ?: return null
    val members = mutableListOf<Map<String, Any?>>()
    for (value in memberValues) {
        @Suppress("UNCHECKED_CAST")
        val member = value as? Map<String, Any?> ?: return null
        val eduUserId = member["eduUserId"] as? String ?: return null
        if (eduUserId.isEmpty() || eduUserId.trim() != eduUserId) return null
        val rawOrderings = member["orderings"]
        // Members without orderings pass through unchanged.
        if (rawOrderings == null) {
            members += member
            continue
        }
        val values = rawOrderings as? List<*> ?: return null
        val orderings = mutableListOf<Map<String, Any?>>()
        for (ordering in values) {
            @Suppress("UNCHECKED_CAST")
            val table = ordering as? Map<String, Any?> ?: return null
            val family = table["family"] as? String ?: return null
            if (family.isEmpty() || family.trim() != family) return null
            val generation = normalizeOrderingInteger(table["generation"]) ?: return null
            val revision = normalizeOrderingInteger(table["revision"]) ?: return null
            // Only family, generation and revision survive; other ordering keys are dropped.
            orderings += mapOf("family" to family, "generation" to generation, "revision" to revision)
        }
        members += member + mapOf("orderings" to orderings)
    }
    return members
}

/**
 * Yields a canonical decimal string or null. Integers must be in [0, 2^53), floats must be finite,
 * whole and at most 2^53−1, and strings may reach Long.MAX_VALUE. So 5.0 gives "5", 5.5 gives
 * null, and -1 gives null.
 */
private fun normalizeOrderingInteger(raw: Any?): String? {
    when (raw) {
        is Byte, is Short, is Int, is Long -> {
            val value = raw.toString().toLongOrNull()
            return if (value == null || value < 0 || value >= 1L shl 53) null else value.toString()
        }
        is Float, is Double -> {
            val value = (raw as Number).toDouble()
            return if (!value.isFinite() || value < 0 || value > 9_007_199_254_740_991.0 || floor(value) != value) {
                null
            } else {
                value.toLong().toString()
            }
        }
        is String -> {
            if (!NON_NEGATIVE_DECIMAL.matches(raw)) return null
            // "9223372036854775808" has 19 digits but compares above the max, so it yields null;
            // any 20-digit string yields null.
            return if (raw.length < 19 || raw.length == 19 && raw <= MAX_SIGNED_INT64_DECIMAL) raw else null
        }
        else -> return null
    }
}

/**
 * Recursively converts nested objects and arrays, so callers see only Map, List, primitives and
 * null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val k = keys.next()
        out[k] = wrapJsonValue(opt(k))
    }
    return out
}

private fun wrapJsonValue(value: Any?): Any? = when {
    // JSONObject.NULL becomes Kotlin null, so "members": null reads as absent.
    value == null || value == JSONObject.NULL -> null
    value is JSONObject -> value.toMap()
    value is JSONArray -> (0 until value.length()).map { wrapJsonValue(value.opt(it)) }
    else -> value
}
