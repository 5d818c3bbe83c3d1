/*
 * Stand-in for the app's REST backend (base ".../api/v1"), which cannot be had here: the JDK's own
 * com.sun.net.httpserver on 127.0.0.1, all state in memory, gone when it stops. It speaks the API
 * the app calls (Api.kt, listed below); errors are always {"error":{"code","message","details"?}}.
 *
 *   auth:    POST /auth/register, /auth/login, /auth/totp, /auth/refresh, /auth/logout,
 *            /auth/delete-request; GET /auth/me                                      (Accounts.kt)
 *   lists:   GET|POST /lists, GET|PATCH|DELETE /lists/{id}, GET|POST /lists/{id}/tasks,
 *            PATCH|DELETE /tasks/{id}, shares and share links, GET /sync, POST /sync/batch (Rows.kt)
 *   other:   GET /export (CSV), GET /bug-reports/can, POST /bug-reports,
 *            GET /version.json (at the root and under /api/v1)
 *
 * Share links: POST /lists/{id}/share-links answers url "<root>/s/<code>". Another signed-in
 * account redeems the code with
 *     POST /api/v1/share-links/<code>/redeem   (Authorization: Bearer <accessToken>)
 * and becomes a share of the list with the link's permission -> {share, list}.
 *
 * Start: mvn -q compile exec:java -Dserver.args="--port 8080 [--token-ttl SECONDS]
 *        [--totp EMAIL=BASE32SECRET]... [--latest-version CODE:NAME]"
 * Tests start it in-process: TodoServer().start(), baseUrl, ..., stop().
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    var port = 8080
    var ttl = 900L
    val totp = mutableListOf<Pair<String, String>>()
    var latest: Pair<Int, String>? = null
    var i = 0
    fun value(): String = args.getOrNull(++i) ?: usage("${args[i - 1]} needs a value")
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = value().toIntOrNull() ?: usage("--port N")
            "--token-ttl" -> ttl = value().toLongOrNull() ?: usage("--token-ttl SECONDS")
            "--totp" -> value().split("=", limit = 2).let {
                if (it.size != 2 || runCatching { base32Decode(it[1]) }.isFailure) usage("--totp EMAIL=BASE32SECRET")
                totp += it[0] to it[1]
            }
            "--latest-version" -> value().split(":", limit = 2).let {
                latest = (it.getOrNull(1) ?: usage("--latest-version CODE:NAME")).let { name ->
                    (it[0].toIntOrNull() ?: usage("--latest-version CODE:NAME")) to name
                }
            }
            else -> usage("unknown option ${args[i]}")
        }
        i++
    }
    val server = TodoServer(port, ttl)
    totp.forEach { (email, secret) -> server.setTotpSecret(email, secret) }
    latest?.let { (code, name) -> server.setLatestVersion(code, name) }
    server.start()
    println("Todo server stand-in: ${server.baseUrl}")
}

private fun usage(problem: String): Nothing {
    System.err.println("$problem\nusage: TodoServer [--port N] [--token-ttl SECONDS] [--totp EMAIL=BASE32SECRET]... [--latest-version CODE:NAME]")
    exitProcess(2)
}

/** The server; [port] 0 takes any free port. The lifetimes are read on every token issued. */
class TodoServer(port: Int = 0, var accessTtlSeconds: Long = 900, var preAuthTtlSeconds: Long = 300) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private var pool: ExecutorService? = null
    val rootUrl = "http://127.0.0.1:${http.address.port}"
    val baseUrl = "$rootUrl/api/v1"

    internal val accounts = Accounts(this)
    internal val rows = Rows(this)
    private val bugReports = mutableListOf<JsonObject>()
    private var version = Triple(23, "0.23", "")

    /** Gives the account with this e-mail a TOTP secret (base32), also if it registers later; null removes it. */
    @Synchronized fun setTotpSecret(email: String, base32Secret: String?) = accounts.setTotpSecret(email, base32Secret)

    /** What /version.json announces; apkUrl points at this server. */
    @Synchronized fun setLatestVersion(code: Int, name: String, notes: String = "") { version = Triple(code, name, notes) }

    fun start(): TodoServer {
        pool = Executors.newCachedThreadPool { r -> Thread(r, "todo-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { ex -> handle(ex) }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        pool?.shutdownNow()
    }

    private val routes = listOf<Route>(
        Route("GET", "/version.json") { versionJson() },
        Route("POST", "/auth/register") { accounts.register(it.body) },
        Route("POST", "/auth/login") { accounts.login(it.body) },
        Route("POST", "/auth/totp") { accounts.totp(it.body) },
        Route("POST", "/auth/refresh") { accounts.refresh(it.body) },
        Route("POST", "/auth/logout") { accounts.logout(it) },
        Route("GET", "/auth/me") { ok(buildJsonObject { put("user", userJson(it.user)) }) },
        Route("POST", "/auth/delete-request") { accounts.deleteRequest(it.user, it.body) },
        Route("GET", "/lists") { rows.lists(it.user, it.limit(200)) },
        Route("POST", "/lists") { rows.createList(it.user, it.body) },
        Route("GET", "/lists/{}") { rows.listDetail(it.user, it.p[0]) },
        Route("PATCH", "/lists/{}") { rows.patchRow(it.user, "list", it.p[0], it.body) },
        Route("DELETE", "/lists/{}") { rows.deleteRow(it.user, "list", it.p[0]) },
        Route("GET", "/lists/{}/share") { rows.shares(it.user, it.p[0]) },
        Route("DELETE", "/lists/{}/share") { rows.leave(it.user, it.p[0]) },
        Route("PATCH", "/lists/{}/share/{}") { rows.patchShare(it.user, it.p[0], it.p[1], it.body) },
        Route("DELETE", "/lists/{}/share/{}") { rows.removeShare(it.user, it.p[0], it.p[1]) },
        Route("POST", "/lists/{}/share-links") { rows.shareLink(it.user, it.p[0], it.body) },
        Route("POST", "/share-links/{}/redeem") { rows.redeem(it.user, it.p[0]) },
        Route("GET", "/lists/{}/tasks") { rows.tasks(it.user, it.p[0], it.limit(200)) },
        Route("POST", "/lists/{}/tasks") { rows.createTask(it.user, it.p[0], it.body) },
        Route("PATCH", "/tasks/{}") { rows.patchRow(it.user, "task", it.p[0], it.body) },
        Route("DELETE", "/tasks/{}") { rows.deleteRow(it.user, "task", it.p[0]) },
        Route("GET", "/sync") { rows.pull(it.user, it.query["cursor"], it.limit(500), it.session) },
        Route("POST", "/sync/batch") { rows.batch(it.user, it.body, it.session) },
        Route("GET", "/export") { rows.export(it.user) },
        Route("GET", "/bug-reports/can") { it.user; ok(buildJsonObject { put("enabled", true); put("allowed", true) }) },
        Route("POST", "/bug-reports") { bugReport(it.user, it.body) },
    )

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { dispatch(ex) }
        } catch (e: ApiError) {
            e.reply()
        } catch (e: Exception) {
            e.printStackTrace()
            ApiError("INTERNAL", e.toString()).reply()
        }
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (reply.status == 204) ex.sendResponseHeaders(204, -1)
            else {
                ex.responseHeaders.add("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
                ex.responseBody.write(reply.body)
            }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val override = ex.requestHeaders.getFirst("X-HTTP-Method-Override")
        val method = if (ex.requestMethod == "POST" && override != null) override.uppercase() else ex.requestMethod
        val segs = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
        // version.json is served at the root too; everything else lives under /api/v1.
        val rel = when {
            segs.take(2) == listOf("api", "v1") -> segs.drop(2)
            segs == listOf("version.json") -> segs
            else -> throw ApiError("NOT_FOUND", "no such endpoint")
        }
        val matching = routes.filter { it.segs.size == rel.size && it.segs.indices.all { i -> it.segs[i] == "{}" || it.segs[i] == rel[i] } }
        val route = matching.firstOrNull { it.method == method }
            ?: throw ApiError("NOT_FOUND", if (matching.isEmpty()) "no such endpoint" else "method $method not allowed here")
        val params = rel.filterIndexed { i, _ -> route.segs[i] == "{}" }
        return route.handler(Req(ex, params))
    }

    private fun versionJson(): Reply = ok(buildJsonObject {
        put("versionCode", version.first)
        put("versionName", version.second)
        put("apkUrl", "$rootUrl/apk/todo-${version.second}.apk")
        put("notes", version.third)
    })

    private fun bugReport(u: Account, b: JsonObject): Reply {
        val title = b.str("title")?.trim().orEmpty()
        val description = b.str("description")?.trim().orEmpty()
        val severity = b.str("severity")
        val problem = when {
            title.isEmpty() || title.length > 200 -> "title must be 1..200 characters"
            description.isEmpty() -> "description is required"
            severity !in setOf("low", "medium", "high", "critical") -> "severity must be low, medium, high or critical"
            else -> null
        }
        if (problem != null) throw ApiError("VALIDATION_ERROR", problem)
        val report = buildJsonObject {
            put("id", newId()); put("userId", u.id); put("title", title); put("description", description)
            put("severity", severity); put("reproSteps", b.str("reproSteps")); put("source", b.str("source")); put("createdAt", nowIso())
        }
        bugReports += report
        return ok(buildJsonObject { put("bugReport", report) }, 201)
    }

    /** One request: path parameters, query, JSON body, and the signed-in user (401 if none). */
    inner class Req(val ex: HttpExchange, val p: List<String>) {
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body: JsonObject by lazy {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                ?: throw ApiError("VALIDATION_ERROR", "body is not a JSON object")
        }
        val user: Account by lazy { accounts.authenticate(ex.requestHeaders.getFirst("Authorization")) }
        val session: String get() = accounts.sessionOf(ex.requestHeaders.getFirst("Authorization"))
        fun limit(default: Int) = query["limit"]?.toIntOrNull()?.coerceIn(1, 1000) ?: default
    }

    private class Route(val method: String, path: String, val handler: (Req) -> Reply) {
        val segs = path.split('/').filter { it.isNotEmpty() }
    }
}

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

fun ok(json: JsonElement, status: Int = 200) = Reply(status, json.toString().toByteArray())
val noContent = Reply(204, ByteArray(0))

/** An error answer; the HTTP status follows from the code. */
class ApiError(val code: String, override val message: String, val details: JsonObject? = null) : Exception(message) {
    val status: Int get() = when (code) {
        "VALIDATION_ERROR", "SYNC_CURSOR_INVALID" -> 400
        "UNAUTHENTICATED", "INVALID_CREDENTIALS", "INVALID_TOTP", "INVALID_PRE_SESSION", "INVALID_REFRESH_TOKEN" -> 401
        "FORBIDDEN" -> 403
        "NOT_FOUND" -> 404
        "CONFLICT" -> 409
        "TOTP_LOCKED" -> 429
        else -> 500
    }
    fun reply() = ok(buildJsonObject {
        put("error", buildJsonObject { put("code", code); put("message", message); details?.let { put("details", it) } })
    }, status)
}

private val ISO_MILLIS: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun nowIso(): String = ISO_MILLIS.format(Instant.now())
fun isoOf(i: Instant): String = ISO_MILLIS.format(i)
fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()
fun newId(): String = java.util.UUID.randomUUID().toString()

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
