/*
 * Turns backend join responses into typed data and fetches course-ware manifests over
 * HttpURLConnection. parseJoinEffect accepts a join response either wrapped in a `{code, data}`
 * envelope or as the bare data object. It normalises the classroom status and builds a
 * JoinPayload, which toJoinSuccessInfo reshapes into JoinSuccessInfo with phase and lifecycle
 * derived from that one status. executeEffect runs a raw request on the caller's thread.
 * fetchCoursewareManifest instead runs a GET on a shared cached thread pool and waits for it with
 * an overall deadline. Failures surface as HostHttpFailure, as SdkError with NETWORK_ERROR, or as
 * JSONException for malformed join data.
 */
package com.telneria.quarero

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Result is the trimmed, lowercased status, or "pending" when status is null or blank; e.g. " LIVE
 * " gives "live" and null gives "pending".
 */
internal fun resolveEffectiveClassroomStatus(
  status: String?,
  startsAt: String? = null,
  endsAt: String? = null,
  nowMs: Long = 0L,
): String {
  val normalizedStatus = status?.trim()?.lowercase().orEmpty()
  return normalizedStatus.ifEmpty { "pending" }
}

/**
 * Matching ignores case and surrounding spaces; "expired" and "ended" both give ENDED, and any
 * other value, including "pending", gives ENTERED.
 */
internal fun mapClassroomStatusToPhase(status: String?): ClassPhase {
  return when (status?.trim()?.lowercase()) {
    "expired" -> ClassPhase.ENDED
    "live" -> ClassPhase.IN_CLASS
    "ended" -> ClassPhase.ENDED
    else -> ClassPhase.ENTERED
  }
}

/**
 * Matches the same strings as mapClassroomStatusToPhase but keeps "expired" apart from "ended";
 * null or unknown status counts as NOT_STARTED.
 */
internal fun mapClassroomLifecycleStatus(status: String?): ClassroomLifecycleStatus {
  return when (status?.trim()?.lowercase()) {
    "expired" -> ClassroomLifecycleStatus.EXPIRED
    "live" -> ClassroomLifecycleStatus.IN_PROGRESS
    "ended" -> ClassroomLifecycleStatus.ENDED
    else -> ClassroomLifecycleStatus.NOT_STARTED
  }
}

/**
 * classInfo derives phase and lifecycle from the same classroom status string, so both always
 * agree with classroom.status in the result.
 */
internal fun JoinHttpClient.JoinPayload.toJoinSuccessInfo(): JoinSuccessInfo {
  val joinClassroom =
    JoinSuccessClassroom(
      classroomId = classroom.classroomId,
      name = classroom.name,
      status = classroom.status,
      serverTime = serverTime,
      startsAt = classroom.startsAt,
      actualStartedAt = classroom.actualStartedAt,
      teacher = classroom.teacher?.let {
        JoinSuccessTeacher(
          userId = it.userId,
          displayName = it.displayName,
          avatarUrl = it.avatarUrl,
        )
      },
    )
  // userId falls back to the literal "unknown" when the session carried no eduUserId.
  val joinSelf =
    JoinSuccessSelf(
      userId = session.eduUserId ?: "unknown",
      displayName = session.nickname,
      avatarUrl = session.avatar,
      role = self.role,
      stageStatus = self.stageStatus,
      canUseMicrophone = self.canUseMicrophone,
      canUseCamera = self.canUseCamera,
      canSendMessage = self.canSendMessage,
      canUseWhiteboard = self.canUseWhiteboard,
      canScreenShare = self.canScreenShare,
    )
  // Kept mutable so the local user can be appended below.
  val joinOnStageMembers =
    onStageMembers.map {
      // Members returned by the join payload are on stage.
      StageUser(
        userId = it.userId,
        displayName = it.displayName,
        onStage = true,
      )
    }.toMutableList()
  val localEduUserId = session.eduUserId
  // Adds the local user when self is on stage but the server left them out of onStageMembers; the
  // check is an exact match on "on". Example: stageStatus "on", members [u2], eduUserId "u1" gives
  // [u2, u1]; a blank eduUserId adds nobody.
  if (self.stageStatus == "on" && !localEduUserId.isNullOrBlank() && joinOnStageMembers.none { it.userId == localEduUserId }) {
    joinOnStageMembers +=
      StageUser(
        userId = localEduUserId,
        displayName = session.nickname,
        onStage = true,
      )
  }
  return JoinSuccessInfo(
    classroom = joinClassroom,
    self = joinSelf,
    onStageUsers = joinOnStageMembers,
    classInfo =
      ClassInfo(
        classroomId = joinClassroom.classroomId,
        phase = mapClassroomStatusToPhase(joinClassroom.status),
        lifecycleStatus = mapClassroomLifecycleStatus(joinClassroom.status),
        title = joinClassroom.name,
      ),
    whiteboard = whiteboard?.let {
      JoinSuccessWhiteboard(
        token = it.token,
        roomId = it.roomId,
        userId = it.userId,
        appId = it.appId,
        role = it.role,
        expiresIn = it.expiresIn,
        expiresAt = it.expiresAt,
      )
    },
  )
}

/**
 * HTTP helpers for the join flow and course-ware manifests.
 */
object JoinHttpClient {
    private const val LOG_TAG = "quarero"
    /**
     * Printed in the permission log line in place of null values.
     */
    private const val CAPABILITY_UNSET = "unset"

    private object Tokens {
        const val CODE_FIELD = "code"
        const val MESSAGE_FIELD = "message"
        const val TRACE_ID_FIELD = "traceId"
        const val TRACE_ID_ALT_FIELD = "trace_id"
        const val TRACE_ID_HEADER = "x-trace-id"
        /**
         * Per-connection limits in milliseconds; OVERALL_TIMEOUT_SEC, in seconds, bounds only how
         * long fetchCoursewareManifest waits on the executor.
         */
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 20_000
        const val OVERALL_TIMEOUT_SEC = 30L
    }

    /** Runs course-ware manifest fetches off the caller thread. */
    private val executor = Executors.newCachedThreadPool()

    /**
     * parseJoinPayload builds this only when token, roomId, userId and appId are all non-blank
     * after trimming.
     */
    data class JoinWhiteboardCreds(
        val token: String,
        val roomId: String,
        val userId: String,
        val appId: String,
        val role: String? = null,
        val expiresIn: Long? = null,
        val expiresAt: String? = null,
    )

    data class JoinTeacher(
        val userId: String,
        val displayName: String? = null,
        val avatarUrl: String? = null,
    )

    /**
     * parseJoinPayload stores the normalised status from resolveEffectiveClassroomStatus here, not
     * the raw server string.
     */
    data class JoinClassroom(
        val classroomId: String,
        val name: String? = null,
        val status: String? = null,
        val startsAt: String? = null,
        val endsAt: String? = null,
        val actualStartedAt: String? = null,
        val teacher: JoinTeacher? = null,
    )

    /**
     * Each permission flag is null when the permissions array or its entry is missing, and false
     * when the entry lacks "allowed".
     */
    data class JoinSelf(
        val role: String? = null,
        val stageStatus: String? = null,
        val canUseMicrophone: Boolean? = null,
        val canUseCamera: Boolean? = null,
        val canSendMessage: Boolean? = null,
        val canUseWhiteboard: Boolean? = null,
        val canScreenShare: Boolean? = null,
    )

    /**
     * eduUserId is null when absent or blank; toJoinSuccessInfo then substitutes "unknown".
     */
    data class JoinSession(
        val eduUserId: String?,
        val nickname: String? = null,
        val avatar: String? = null,
    )

    data class JoinOnStageMember(
        val userId: String,
        val displayName: String? = null,
    )

    /**
     * rawDataJson is the unwrapped data object, serialised after classroom.status has been
     * overwritten with the normalised value.
     */
    data class JoinPayload(
        val session: JoinSession,
        val classroom: JoinClassroom,
        val self: JoinSelf,
        val onStageMembers: List<JoinOnStageMember>,
        val whiteboard: JoinWhiteboardCreds?,
        val coursewares: List<Courseware>,
        val telemetryIngestUrl: String? = null,
        val serverTime: String? = null,
        val rawDataJson: String,
    ) {
        /** Convenience accessor mirroring `session.eduUserId`. */
        val eduUserId: String?
            get() = session.eduUserId
    }

    /**
     * Performs the HTTP round-trip on the calling thread and returns the response body
     * (`"null"` when it is blank). Throws [HostHttpFailure] for non-2xx responses.
     */
    fun executeEffect(
        method: String,
        url: String,
        headers: List<Pair<String, String>>,
        body: String?,
    ): String {
        // Encoded once so the same byte array decides doOutput and sets the fixed length below.
        val payload = body?.toByteArray(StandardCharsets.UTF_8)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = Tokens.CONNECT_TIMEOUT_MS
            readTimeout = Tokens.READ_TIMEOUT_MS
            doInput = true
            doOutput = payload != null
            useCaches = false
            for ((name, value) in headers) {
                setRequestProperty(name, value)
            }
        }
        try {
            if (payload != null) {
                // Fixed-length streaming sends a Content-Length and writes the bytes directly
                // instead of buffering the whole body first.
                conn.setFixedLengthStreamingMode(payload.size)
                conn.outputStream.use { it.write(payload) }
            }
            val code = conn.responseCode
            // For non-2xx codes the body comes from errorStream, which may be null and then yields
            // empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The message carries the server message, code and trace id, with the x-trace-id
                // header as the last fallback.
                throw HostHttpFailure(code, formatHttpErrorMessage(code, text, conn.getHeaderField(Tokens.TRACE_ID_HEADER)))
            }
            // A blank success body becomes the JSON literal "null", so callers get JSON text
            // rather than an empty string.
            return text.ifBlank { "null" }
        } finally {
            // Runs after both the return and the throw, so the connection is released on each
            // path.
            conn.disconnect()
        }
    }

    /**
     * Parses a join response envelope (or the inner `data` object) into a [JoinPayload].
     */
    fun parseJoinEffect(raw: String): JoinPayload = parseJoinPayload(raw)

    private fun parseJoinPayload(raw: String): JoinPayload {
        // Throws JSONException when raw is not a JSON object; unwrapping throws SdkError for an
        // envelope with a non-zero code.
        val root = JSONObject(raw)
        val data = unwrapApiEnvelope(root)
        val sessionObj = data.optJSONObject("session")
        // The session is optional: without a session object every JoinSession field is null.
        val session = JoinSession(
            eduUserId = sessionObj?.optString("eduUserId", "")?.takeIf { it.isNotBlank() },
            nickname = sessionObj?.optString("nickname", "")?.takeIf { it.isNotBlank() },
            avatar = sessionObj?.optString("avatar", "")?.takeIf { it.isNotBlank() },
        )

        // classroom and classroom.classroomId are the required parts; missing either throws
        // JSONException.
        val classroomObj = data.optJSONObject("classroom")
            ?: throw JSONException("join response missing classroom")
        val teacherObj = classroomObj.optJSONObject("teacher")
        val rawStatus = classroomObj.optString("status", "").takeIf { it.isNotBlank() }
        val startsAt = classroomObj.optString("startsAt", "").takeIf { it.isNotBlank() }
        val endsAt = classroomObj.optString("endsAt", "").takeIf { it.isNotBlank() }
        val actualStartedAt = classroomObj.optString("actualStartedAt", "").takeIf { it.isNotBlank() }
        val effectiveStatus = resolveEffectiveClassroomStatus(rawStatus, startsAt, endsAt)
        // classroomObj belongs to data, so rawDataJson carries the normalised value, e.g. "live"
        // for " LIVE " and "pending" where no status was sent.
        classroomObj.put("status", effectiveStatus)
        val classroomId = (
            classroomObj.optString("classroomId", "").takeIf { it.isNotBlank() }
                ?: throw JSONException("join response missing classroom.classroomId")
            )
        // Prefers classroom.teacherEduUserId, then teacher.eduUserId; without either, no
        // JoinTeacher is built even if a teacher object with a nickname exists.
        val teacherId = classroomObj.optString("teacherEduUserId", "").takeIf { it.isNotBlank() }
            ?: teacherObj?.optString("eduUserId", "")?.takeIf { it.isNotBlank() }
        val classroom = JoinClassroom(
            classroomId = classroomId,
            name = classroomObj.optString("name", "").takeIf { it.isNotBlank() },
            status = effectiveStatus,
            startsAt = startsAt,
            endsAt = endsAt,
            actualStartedAt = actualStartedAt,
            teacher = teacherId?.let {
                JoinTeacher(
                    userId = it,
                    displayName = teacherObj?.optString("nickname", "")?.takeIf { it.isNotBlank() },
                    avatarUrl = teacherObj?.optString("avatar", "")?.takeIf { it.isNotBlank() },
                )
            },
        )

        val selfObj = data.optJSONObject("self")
        // Expected entries look like {"permission":"camera","allowed":true}; permAllowed looks up
        // each key.
        val perms = selfObj?.optJSONArray("permissions")
        val self = JoinSelf(
            role = selfObj?.optString("role", "")?.takeIf { it.isNotBlank() },
            stageStatus = selfObj?.optString("stageStatus", "")?.takeIf { it.isNotBlank() },
            canUseMicrophone = permAllowed(perms, "microphone"),
            canUseCamera = permAllowed(perms, "camera"),
            canSendMessage = permAllowed(perms, "chat"),
            canUseWhiteboard = permAllowed(perms, "whiteboard"),
            canScreenShare = permAllowed(perms, "screen_share"),
        )
        // Logs the resolved capabilities once per parse, with "unset" for null values.
        Log.i(
            LOG_TAG,
            "join self permissions role=${capabilityLogText(self.role)} stage=${capabilityLogText(self.stageStatus)} " +
                "microphone=${capabilityLogFlag(self.canUseMicrophone)} camera=${capabilityLogFlag(self.canUseCamera)} " +
                "chat=${capabilityLogFlag(self.canSendMessage)} whiteboard=${capabilityLogFlag(self.canUseWhiteboard)} " +
                "screen_share=${capabilityLogFlag(self.canScreenShare)}",
        )

        val onStage = buildList {
            val arr = data.optJSONArray("onStageMembers")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    // Ids are trimmed; entries that are not objects or have a blank eduUserId are
                    // skipped instead of failing the parse.
                    val id = m.optString("eduUserId", "").trim()
                    if (id.isEmpty()) continue
                    add(
                        JoinOnStageMember(
                            userId = id,
                            displayName = m.optString("nickname", "").takeIf { it.isNotBlank() },
                        ),
                    )
                }
            }
        }

        val creds = data.optJSONObject("whiteboard")
            ?.takeIf { !data.isNull("whiteboard") }
            ?.let { w ->
                val token = w.optString("token", "").trim()
                val roomId = w.optString("roomId", "").trim()
                val userId = w.optString("userId", "").trim()
                val appId = w.optString("appId", "").trim()
                // All four fields are required after trimming; e.g. a blank appId makes the whole
                // whiteboard value null instead of a partial object.
                if (token.isEmpty() || roomId.isEmpty() || userId.isEmpty() || appId.isEmpty()) {
                    null
                } else {
                    // expiresIn is null only when the key is absent; a value present but not
                    // numeric reads as 0 through optLong.
                    JoinWhiteboardCreds(
                        token = token,
                        roomId = roomId,
                        userId = userId,
                        appId = appId,
                        role = w.optString("role", "").takeIf { it.isNotBlank() },
                        expiresIn = if (w.has("expiresIn")) w.optLong("expiresIn") else null,
                        expiresAt = w.optString("expiresAt", "").takeIf { it.isNotBlank() },
                    )
                }
            }

        val coursewares = parseCoursewares(data.optJSONArray("coursewares"))

        // A missing telemetry object or a blank ingestUrl gives null.
        val ingestUrl = data.optJSONObject("telemetry")
            ?.optString("ingestUrl", "")
            ?.takeIf { it.isNotBlank() }
        val serverTime = data.optString("serverTime", "").takeIf { it.isNotBlank() }

        return JoinPayload(
            session = session,
            classroom = classroom,
            self = self,
            onStageMembers = onStage,
            whiteboard = creds,
            coursewares = coursewares,
            telemetryIngestUrl = ingestUrl,
            serverTime = serverTime,
            rawDataJson = data.toString(),
        )
    }

    /**
     * Checks inputs before any network work, throwing IllegalArgumentException for a blank base,
     * token or id. It then blocks the caller while getJson runs on the shared executor, and
     * returns the envelope's data object as a JSON string.
     */
    fun fetchCoursewareManifest(
        backendUrl: String,
        userToken: String,
        classroomId: String,
        coursewareId: String,
    ): String {
        // Dropping trailing slashes keeps a base ending in '/' from producing a double slash
        // before the path.
        val base = backendUrl.trim().trimEnd('/')
        val token = userToken.trim()
        if (base.isEmpty()) throw IllegalArgumentException("backendUrl is required")
        if (token.isEmpty()) throw IllegalArgumentException("userToken is required")
        if (classroomId.isBlank()) throw IllegalArgumentException("classroomId is required")
        if (coursewareId.isBlank()) throw IllegalArgumentException("coursewareId is required")

        // Both ids go through encodePathSegment, including classroomId in the query; e.g. "a b/c"
        // becomes "a%20b%2Fc".
        val path = "/v1/coursewares/${encodePathSegment(coursewareId)}/manifest?classroomId=${encodePathSegment(classroomId)}"
        val future = executor.submit<String> { getJson(base + path, token) }
        val body = try {
            future.get(Tokens.OVERALL_TIMEOUT_SEC, TimeUnit.SECONDS)
        } catch (failure: Exception) {
            throw SdkError(
                SdkErrorCode.NETWORK_ERROR,
                "coursewareManifest failed: ${rootMessage(failure)}",
            )
        }
        // Parsed outside the try, so a body that is not a JSON object raises JSONException rather
        // than SdkError.
        val root = JSONObject(body)
        return unwrapApiEnvelope(root).toString()
    }

    /**
     * Synchronous GET with bearer auth, run only through the executor; "Connection: close" asks
     * that the socket not be kept alive.
     */
    private fun getJson(url: String, bearer: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = Tokens.CONNECT_TIMEOUT_MS
            readTimeout = Tokens.READ_TIMEOUT_MS
            doInput = true
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $bearer")
            setRequestProperty("Connection", "close")
        }
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                throw SdkError(
                    SdkErrorCode.NETWORK_ERROR,
                    formatHttpErrorMessage(code, text, conn.getHeaderField(Tokens.TRACE_ID_HEADER)),
                )
            }
            // A 204 or an empty 2xx body becomes "{}" so that JSONObject(body) in
            // fetchCoursewareManifest can parse it.
            return if (code == HttpURLConnection.HTTP_NO_CONTENT || text.isBlank()) "{}" else text
        } finally {
            conn.disconnect()
        }
    }

    private fun parseCoursewares(arr: JSONArray?): List<Courseware> {
        if (arr == null) return emptyList()
        val out = mutableListOf<Courseware>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("coursewareId", "").trim()
            if (id.isEmpty()) continue
            // Entries without a non-blank coursewareId are skipped; name falls back to
            // originalName and then to the id, and a sizeBytes of zero or less becomes null.
            out.add(
                Courseware(
                    id = id,
                    name = o.optString("name", "").ifBlank { o.optString("originalName", "").ifBlank { id } },
                    originalName = o.optString("originalName", "").takeIf { it.isNotBlank() },
                    format = o.optString("format", "").takeIf { it.isNotBlank() },
                    status = o.optString("status", "").ifBlank { "" },
                    progress = o.optInt("progress", 0),
                    sizeBytes = o.optLong("sizeBytes", 0).takeIf { it > 0 },
                    errorMessage = o.optString("errorMessage", "").takeIf { it.isNotBlank() },
                    wbCoursewareId = o.optString("wbCoursewareId", "").takeIf { it.isNotBlank() },
                ),
            )
        }
        return out
    }

    /**
     * Both helpers only shape log text; null or blank becomes "unset".
     */
    private fun capabilityLogFlag(value: Boolean?): String =
        value?.toString() ?: CAPABILITY_UNSET

    private fun capabilityLogText(value: String?): String =
        value?.trim()?.takeIf { it.isNotEmpty() } ?: CAPABILITY_UNSET

    /** Looks up `allowed` for [key] in `permissions[]`; null when the array or the key is missing. */
    private fun permAllowed(arr: JSONArray?, key: String): Boolean? {
        if (arr == null) return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The first matching entry wins; an entry without "allowed", e.g.
            // {"permission":"chat"}, gives false.
            if (o.optString("permission", "") == key) {
                return o.optBoolean("allowed", false)
            }
        }
        return null
    }

    /**
     * Builds "message\ncode: X" plus an optional "\ntraceId: Y". Example: status 500, body
     * {"message":"boom","code":1001} and header "t1" give "boom\ncode: 1001\ntraceId: t1". A body
     * that is not JSON gives "HTTP 500\ncode: 500".
     */
    private fun formatHttpErrorMessage(status: Int, body: String, headerTraceId: String?): String {
        val parsed = runCatching { JSONObject(body) }.getOrNull()
        val message = parsed?.optString("message").orEmpty().ifBlank { "HTTP $status" }
        // A JSON null code turns into the string "null", so it counts as absent and the HTTP
        // status is used instead.
        val code = parsed?.opt(Tokens.CODE_FIELD)?.toString()?.takeIf { it.isNotBlank() && it != "null" } ?: status.toString()
        // Trace id order is the body's traceId, then trace_id, then the response header.
        val traceId = listOf(
            parsed?.optString(Tokens.TRACE_ID_FIELD),
            parsed?.optString(Tokens.TRACE_ID_ALT_FIELD),
            headerTraceId,
        ).firstOrNull { !it.isNullOrBlank() }
        return buildString {
            append(message.trim())
            append('\n')
            append(Tokens.CODE_FIELD).append(": ").append(code)
            if (!traceId.isNullOrBlank()) {
                append('\n')
                append(Tokens.TRACE_ID_FIELD).append(": ").append(traceId.trim())
            }
        }
    }

    /** Unwrap `{ code, data, traceId }` envelope; throw [SdkError] when business code != 0. */
    private fun unwrapApiEnvelope(body: JSONObject): JSONObject {
        // Only an object with both code and data counts as an envelope; anything else is returned
        // unchanged, so parseJoinEffect accepts either form.
        if (body.has(Tokens.CODE_FIELD) && body.has("data")) {
            // A non-numeric code reads as -1 and is treated as a failure.
            val code = body.optInt(Tokens.CODE_FIELD, -1)
            if (code != 0) {
                val message = body.optString(Tokens.MESSAGE_FIELD, "").ifBlank { "backend code $code" }
                // Example: {"code":4003,"message":"denied","data":{}} throws SdkError with
                // "denied\ncode: 4003".
                val traceId = body.optString(Tokens.TRACE_ID_FIELD).ifBlank { body.optString(Tokens.TRACE_ID_ALT_FIELD) }
                val detail = buildString {
                    append(message.trim())
                    append('\n')
                    append(Tokens.CODE_FIELD).append(": ").append(code)
                    if (traceId.isNotBlank()) {
                        append('\n')
                        append(Tokens.TRACE_ID_FIELD).append(": ").append(traceId.trim())
                    }
                }
                throw SdkError(SdkErrorCode.NETWORK_ERROR, detail)
            }
            // A data value that is not an object yields an empty JSONObject, so parseJoinPayload
            // then fails on the missing classroom.
            return body.optJSONObject("data") ?: JSONObject()
        }
        return body
    }

    /**
     * URLEncoder form-encodes spaces as '+'; swapping '+' for %20 suits paths, and a literal '+'
     * in the input is already %2B and is unaffected.
     */
    private fun encodePathSegment(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    private fun rootMessage(error: Throwable): String {
        var cur: Throwable = error
        // Walks to the innermost cause; the identity check stops on a cause that points to itself.
        // A blank innermost message falls back to the outer error's toString.
        while (cur.cause != null && cur.cause !== cur) cur = cur.cause!!
        return cur.message?.takeIf { it.isNotBlank() } ?: error.toString()
    }
}
