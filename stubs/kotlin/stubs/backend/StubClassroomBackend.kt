// Stand-in for the product's classroom backend (HTTP, not reachable here): the join
// (POST /v1/classrooms/<id>/join), courseware manifests (GET /v1/coursewares/<id>/manifest) and
// telemetry ingest (POST /v1/telemetry/events), on 127.0.0.1 at a port it picks. Its caller sets
// up the classrooms and users; every answer is computed from them and from the request. A join
// also registers the IM account and classroom group in the OpenIM stand-in's in-process server.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.openim.android.sdk.OpenIMServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class StubClassroomBackend {
    data class User(val userId: String, val token: String, val nickname: String, val role: String)

    data class CoursewareEntry(val id: String, val name: String, val format: String, val manifestJson: String)

    data class Classroom(
        val id: String,
        val name: String,
        var status: String,
        val teacherId: String,
        val onStage: List<String> = emptyList(),
        val coursewares: List<CoursewareEntry> = emptyList(),
    )

    private val users = ConcurrentHashMap<String, User>()
    private val classrooms = ConcurrentHashMap<String, Classroom>()
    private val traces = AtomicLong()
    private var server: HttpServer? = null

    /** Every NDJSON line the telemetry endpoint accepted, in arrival order. */
    val telemetryLines: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "backend not started" }.address.port}"

    fun addUser(user: User) {
        users[user.token] = user
    }

    fun addClassroom(classroom: Classroom) {
        classrooms[classroom.id] = classroom
    }

    fun start(): StubClassroomBackend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val trace = "trace-${traces.incrementAndGet()}"
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { users[it] }
        val join = JOIN_PATH.matchEntire(path)
        val manifest = MANIFEST_PATH.matchEntire(path)
        when {
            user == null -> fail(exchange, 401, "missing or unknown bearer token", trace)
            exchange.requestMethod == "POST" && join != null -> join(exchange, user, join.groupValues[1], trace)
            exchange.requestMethod == "GET" && manifest != null -> manifest(exchange, manifest.groupValues[1], exchange.requestURI.rawQuery.orEmpty(), trace)
            exchange.requestMethod == "POST" && path == TELEMETRY_PATH -> telemetry(exchange, body, trace)
            else -> fail(exchange, 404, "no such endpoint", trace)
        }
    }

    private fun join(exchange: HttpExchange, user: User, classroomId: String, trace: String) {
        val room = classrooms[classroomId] ?: return fail(exchange, 404, "classroom $classroomId not found", trace)
        val teacher = users.values.firstOrNull { it.userId == room.teacherId }
        if (user.role == "teacher" && user.userId != room.teacherId) {
            return send(exchange, 200, JSONObject().put("code", 40301).put("message", "${user.userId} does not teach $classroomId").put("data", JSONObject.NULL).put("traceId", trace), trace)
        }
        val onStage = user.userId in room.onStage || user.role == "teacher"
        val imToken = UUID.randomUUID().toString()
        OpenIMServer.registerAccount(user.userId, imToken)
        (room.onStage + room.teacherId + user.userId).forEach { OpenIMServer.addGroupMember(room.id, it) }
        val allowed = mapOf(
            "microphone" to onStage,
            "camera" to onStage,
            "chat" to true,
            "whiteboard" to (user.role == "teacher"),
            "screen_share" to (user.role == "teacher"),
        )
        val data = JSONObject()
            .put("session", JSONObject().put("eduUserId", user.userId).put("nickname", user.nickname))
            .put(
                "classroom",
                JSONObject().put("classroomId", room.id).put("name", room.name).put("status", room.status)
                    .put("teacherEduUserId", room.teacherId)
                    .put("teacher", JSONObject().put("eduUserId", room.teacherId).put("nickname", teacher?.nickname ?: JSONObject.NULL)),
            )
            .put(
                "self",
                JSONObject().put("role", user.role).put("stageStatus", if (onStage) "on" else "off")
                    .put("permissions", JSONArray(allowed.map { (key, value) -> JSONObject().put("permission", key).put("allowed", value) })),
            )
            .put("onStageMembers", JSONArray(room.onStage.map { id -> JSONObject().put("eduUserId", id).put("nickname", users.values.firstOrNull { it.userId == id }?.nickname ?: JSONObject.NULL) }))
            .put(
                "whiteboard",
                JSONObject().put("token", digest("wb", user.token, room.id)).put("roomId", "wb-${room.id}").put("userId", user.userId)
                    .put("appId", "wb-app").put("role", if (user.role == "teacher") "writer" else "reader").put("expiresIn", 3600),
            )
            .put("coursewares", JSONArray(room.coursewares.map { JSONObject().put("coursewareId", it.id).put("name", it.name).put("format", it.format).put("status", "ready").put("progress", 100) }))
            .put("telemetry", JSONObject().put("ingestUrl", baseUrl + TELEMETRY_PATH))
            .put("serverTime", Instant.now().toString())
            .put("im", JSONObject().put("apiAddr", "$baseUrl/im").put("wsAddr", baseUrl.replace("http", "ws") + "/im").put("userId", user.userId).put("token", imToken))
            .put("rtc", JSONObject().put("sdkAppId", RTC_SDK_APP_ID).put("userId", user.userId).put("userSig", digest("rtc", user.userId, room.id)))
        send(exchange, 200, JSONObject().put("code", 0).put("data", data).put("traceId", trace), trace)
    }

    private fun manifest(exchange: HttpExchange, coursewareId: String, query: String, trace: String) {
        val classroomId = query.split('&').map { it.split('=', limit = 2) }.firstOrNull { it[0] == "classroomId" }?.getOrNull(1)
            ?.let { URLDecoder.decode(it, Charsets.UTF_8) }
        val room = classroomId?.let { classrooms[it] } ?: return fail(exchange, 404, "classroom $classroomId not found", trace)
        val courseware = room.coursewares.firstOrNull { it.id == coursewareId }
            ?: return fail(exchange, 404, "courseware $coursewareId not found", trace)
        send(exchange, 200, JSONObject().put("code", 0).put("data", JSONObject(courseware.manifestJson)).put("traceId", trace), trace)
    }

    private fun telemetry(exchange: HttpExchange, body: String, trace: String) {
        val lines = body.lines().filter { it.isNotBlank() }
        if (lines.isEmpty()) return fail(exchange, 400, "empty telemetry batch", trace)
        telemetryLines += lines
        send(exchange, 200, JSONObject().put("code", 0).put("data", JSONObject().put("accepted", lines.size)).put("traceId", trace), trace)
    }

    private fun fail(exchange: HttpExchange, status: Int, message: String, trace: String) =
        send(exchange, status, JSONObject().put("code", status).put("message", message).put("traceId", trace), trace)

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject, trace: String) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("x-trace-id", trace)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun digest(vararg parts: String): String =
        MessageDigest.getInstance("SHA-256").digest(parts.joinToString("\n").toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    private companion object {
        const val RTC_SDK_APP_ID = "1400000001"
        const val TELEMETRY_PATH = "/v1/telemetry/events"
        val JOIN_PATH = Regex("/v1/classrooms/([^/]+)/join")
        val MANIFEST_PATH = Regex("/v1/coursewares/([^/]+)/manifest")
    }
}
