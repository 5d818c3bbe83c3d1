package de.jw69.todo

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.ceil

/** HTTP-Client für das Todo-REST-API. */
class Api(val prefs: SharedPreferences) {

    companion object {
        // Standard-Server; per saveServerUrl änderbar.
        const val DEFAULT_SERVER = "https://todo.example/api/v1"
        const val PREFS = "session"
    }

    /**
     * Read from prefs once at construction, and a stored null also falls back to DEFAULT_SERVER.
     * Every request path is appended directly to this string, so it is kept without a trailing
     * slash (see saveServerUrl).
     */
    var serverUrl: String = prefs.getString("serverUrl", DEFAULT_SERVER) ?: DEFAULT_SERVER
    /**
     * Restored from prefs so a session survives a restart; hasSession looks only at this token.
     */
    var accessToken: String? = prefs.getString("accessToken", null)
    var refreshToken: String? = prefs.getString("refreshToken", null)
    /**
     * Null unless a userId was stored by an earlier saveSession.
     */
    var user: User? = loadUser()

    private fun loadUser(): User? {
        // Without a stored userId there is no user, even if email or display name are present; a
        // missing email or display name becomes an empty string.
        val id = prefs.getString("userId", null) ?: return null
        return User(id, prefs.getString("userEmail", "") ?: "", prefs.getString("userDisplay", "") ?: "")
    }

    /**
     * The in-memory fields are updated first, and apply() writes prefs asynchronously, so running
     * requests read the fields and not prefs. The email parameter, not a value taken from u, is
     * what gets stored as userEmail.
     */
    fun saveSession(u: User, access: String, refresh: String?, email: String) {
        accessToken = access
        // A null refresh keeps the refresh token already held, in memory and in prefs.
        if (refresh != null) refreshToken = refresh
        user = u
        // Stores the merged refreshToken field rather than the refresh parameter, so a call
        // without a new refresh token writes back the previous one.
        prefs.edit()
            .putString("userId", u.id).putString("userEmail", email).putString("userDisplay", u.displayName)
            .putString("accessToken", access).putString("refreshToken", refreshToken)
            .apply()
    }

    fun saveServerUrl(url: String) {
        serverUrl = url.trim().trimEnd('/')
        prefs.edit().putString("serverUrl", serverUrl).apply()
    }

    fun clearSession() {
        // The server URL is kept, so a later login goes to the same server.
        accessToken = null; refreshToken = null; user = null
        prefs.edit().remove("userId").remove("userEmail").remove("userDisplay")
            .remove("accessToken").remove("refreshToken").apply()
    }

    /**
     * A refresh token or stored user alone does not count as a session.
     */
    fun hasSession(): Boolean = !accessToken.isNullOrBlank()

    /** Führt einen HTTP-Request aus, liefert Rohantwort. 'PATCH' geht über HttpURLConnection
     *  teils nicht; dann per Method-Override über POST. */
    private fun execute(method: String, path: String, body: String?, auth: Boolean): Pair<Int, String> {
        // At most two attempts: first with the given method, then, only for PATCH that failed with
        // ProtocolException, as POST with the override header. Any other ProtocolException, or a
        // second one, is rethrown and call maps it to NETWORK.
        var realMethod = method
        var override = false
        while (true) {
            try {
                return executeOnce(realMethod, override, path, body, auth)
            } catch (e: ProtocolException) {
                if (realMethod == "PATCH" && !override) {
                    realMethod = "POST"; override = true        // Fallback: POST + Override-Header
                } else throw e
            }
        }
    }

    /**
     * Opens one connection per attempt, with 10 s connect and 15 s read timeouts given in
     * milliseconds, and returns the status code with the full body text.
     */
    private fun executeOnce(method: String, override: Boolean, path: String, body: String?, auth: Boolean): Pair<Int, String> {
        val conn = (URL(serverUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            if (override) setRequestProperty("X-HTTP-Method-Override", "PATCH")
            // With auth=true but no usable token the request goes out without Authorization, and
            // the 401 handling in call decides what happens.
            if (auth) accessToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing the body connects, so every request property must already be set; that
                // is why the body is written last inside the apply block, because setting headers
                // after connecting would throw.
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body) }
            }
        }
        // Blocks until the response headers arrive; IO failures here reach call's catch blocks.
        val code = conn.responseCode
        // Non-2xx bodies come from errorStream, which is null for an empty body. No stream at all
        // yields "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // Reads the whole body into memory as UTF-8 text.
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        return code to text
    }

    /** Parst eine fehlgeschlagene Antwort in eine ApiException. */
    private fun parseError(code: Int, text: String): ApiException {
        // Expects {"error":{"code":...,"message":...}}. Any parse failure, a missing error object
        // or a missing code gives BAD_RESPONSE with the real HTTP status, so for example an HTML
        // error page becomes BAD_RESPONSE.
        return try {
            val err = JSONObject(text).getJSONObject("error")
            val errCode = err.getString("code")
            val msg = err.optString("message", "")
            if (errCode == "SIGNUP_PAUSED") {
                val details = err.optJSONObject("details")
                // Accepts a number or a numeric string and rounds up: 2.1 gives 3 and "4.5" gives
                // 5. A missing or unparsable value gives 0.
                val mins = when (val r = details?.opt("retryAfterMinutes")) {
                    is Number -> ceil(r.toDouble()).toInt()
                    null -> 0
                    else -> r.toString().toDoubleOrNull()?.let { ceil(it).toInt() } ?: 0
                }
                // The last argument is true only for a positive minute count, which errText uses
                // to choose the text that names the minutes.
                return ApiException(code, errCode, msg, mins, mins > 0)
            }
            ApiException(code, errCode, msg)
        } catch (e: Exception) {
            ApiException(code, "BAD_RESPONSE", "")
        }
    }

    /**
     * Zentraler JSON-Aufruf: Fehler als ApiException, 401 → ein stiller Refresh + Wiederholung.
     * Transport-Fehler werden zu NETWORK bzw. TIMEOUT.
     */
    private fun call(method: String, path: String, body: JSONObject?, auth: Boolean, retry: Boolean = true): JSONObject {
        // The SocketTimeoutException clause must come before IOException, its superclass, or
        // timeouts would be reported as NETWORK. Status 0 marks that no HTTP answer was received.
        val (code, text) = try {
            execute(method, path, body?.toString(), auth)
        } catch (e: UnknownHostException) {
            throw ApiException(0, "NETWORK", e.message ?: "")
        } catch (e: SocketTimeoutException) {
            throw ApiException(0, "TIMEOUT", e.message ?: "")
        } catch (e: IOException) {
            throw ApiException(0, "NETWORK", e.message ?: "")
        }
        if (code in 200..299) {
            // An empty 2xx body, as a DELETE may return, yields an empty object, so callers that
            // ignore the result still succeed.
            if (text.isBlank()) return JSONObject()
            return try { JSONObject(text) } catch (e: Exception) { throw ApiException(code, "BAD_RESPONSE", "") }
        }
        val err = parseError(code, text)
        // A refresh is attempted only for authenticated requests, on the first try, and when a
        // refresh token is stored; retry=false on the repeat stops any loop.
        if (code == 401 && err.code == "UNAUTHENTICATED" && auth && retry && !refreshToken.isNullOrBlank()) {
            // If the server refuses the refresh, the local session is wiped and the caller sees
            // SESSION_EXPIRED rather than the original 401; a refresh that never reached the server
            // (http 0: NETWORK, TIMEOUT) keeps the session and is thrown as is. On success the
            // request is repeated exactly once with retry=false, so a second 401 is thrown as is.
            try { refresh() } catch (re: ApiException) { if (re.http == 0) throw re; clearSession(); throw ApiException(401, "SESSION_EXPIRED", re.message) }
            // The repeat re-sends the same body, now with the access token that refresh() placed
            // in accessToken.
            return call(method, path, body, auth, false)
        }
        throw err
    }

    /**
     * Runs the blocking block on Dispatchers.IO; its ApiException propagates to the suspend caller
     * unchanged.
     */
    private suspend fun io(block: () -> JSONObject): JSONObject = withContext(Dispatchers.IO) { block() }

    // ---- Auth --------------------------------------------------------------

    fun isoNowUtc(): String {
        // Milliseconds plus a literal Z; the time is taken at ZoneOffset.UTC, so the Z suffix
        // matches the value.
        val f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        return f.format(LocalDateTime.now(ZoneOffset.UTC))
    }

    /** Registrierung; `language` wird nur gesendet, wenn gesetzt. */
    suspend fun register(email: String, password: String, displayName: String, registeredAt: String = isoNowUtc(), language: String? = null): RegisterResult {
        // The default registeredAt is computed at call time. acceptTerms is always true, and the
        // language key is left out entirely when null rather than sent as JSON null.
        val body = JSONObject().put("email", email).put("password", password)
            .put("displayName", displayName).put("acceptTerms", true)
            .apply { if (language != null) put("language", language) }
            .put("registeredAt", registeredAt)
        val r = io { call("POST", "/auth/register", body, auth = false) }
        return RegisterResult(r.optString("message", ""))
    }

    /** Login. Wirft TotpRequiredException, wenn die 2-Faktor-Prüfung noch aussteht. */
    suspend fun login(email: String, password: String): User {
        val body = JSONObject().put("email", email).put("password", password)
        val r = io { call("POST", "/auth/login", body, auth = false) }
        // No session is saved in this case; the caller must continue with loginTotp, using the
        // token carried by the exception.
        if (r.optBoolean("totpRequired", false)) {
            // The isNull check is needed because org.json's optString would turn a JSON null into
            // the text "null"; a null or missing token becomes "".
            val pre = if (r.isNull("preAuthToken")) "" else r.optString("preAuthToken", "")
            throw TotpRequiredException(pre)
        }
        return adoptSession(r, email)
    }

    /** Zweite Faktorstufe: Login mit Pre-Auth-Token und Code. */
    suspend fun loginTotp(preAuthToken: String, code: String, email: String): User {
        val body = JSONObject().put("preAuthToken", preAuthToken).put("code", code)
        val r = io { call("POST", "/auth/totp", body, auth = false) }
        return adoptSession(r, email)
    }

    private fun adoptSession(r: JSONObject, email: String): User {
        // A 2xx answer without a user object or with a blank access token is still rejected as
        // BAD_RESPONSE with http 0. A blank refresh token becomes null, so the stored one is kept.
        if (r.isNull("user") || !r.has("user")) throw ApiException(0, "BAD_RESPONSE", "")
        val access = if (r.isNull("accessToken")) "" else r.optString("accessToken", "")
        if (access.isBlank()) throw ApiException(0, "BAD_RESPONSE", "")
        val u = parseUser(r.getJSONObject("user"))
        saveSession(u, access, r.optString("refreshToken", "").ifBlank { null }, email)
        return u
    }

    /**
     * Runs inside call or exportRaw, already on the IO thread. It uses auth=false and retry=false,
     * so a failing refresh comes straight back as ApiException without recursion. Without a stored
     * user, only the in-memory access token is replaced; nothing is persisted and a new refresh
     * token is ignored.
     */
    private fun refresh() {
        val r = call("POST", "/auth/refresh", JSONObject().put("refreshToken", refreshToken), false, retry = false)
        val u = user
        if (u != null) saveSession(u, r.getString("accessToken"), r.optString("refreshToken", "").ifBlank { null }, u.email)
        else accessToken = r.getString("accessToken")
    }

    /** Beendet die Session serverseitig und entfernt die lokalen Daten. */
    suspend fun logout() {
        // The token is captured first because clearSession nulls the field. The server call is
        // best effort: runCatching swallows any failure, and the local session is cleared
        // regardless.
        val rt = refreshToken
        if (!rt.isNullOrBlank()) runCatching { io { call("POST", "/auth/logout", JSONObject().put("refreshToken", rt), auth = true) } }
        clearSession()
    }

    /** GET /auth/me — gibt den aktuellen Benutzer frisch zurück. */
    suspend fun me(): User {
        // Returns a fresh user without touching the stored session or the user field.
        val r = io { call("GET", "/auth/me", null, auth = true) }
        if (r.isNull("user") || !r.has("user")) throw ApiException(0, "BAD_RESPONSE", "")
        return parseUser(r.getJSONObject("user"))
    }

    /** Stellt einen Antrag auf Kontolöschung (mit Passwort). */
    suspend fun requestAccountDelete(password: String) {
        // Only success or an ApiException matters; the response body is ignored.
        io { call("POST", "/auth/delete-request", JSONObject().put("password", password), true) }
    }

    // ---- Listen ------------------------------------------------------------

    suspend fun getLists(): List<TaskList> {
        // Asks for at most 200 lists in one request; no cursor is followed here.
        val r = io { call("GET", "/lists?limit=200", null, true) }
        return parseListArray(r.getJSONArray("lists"))
    }

    suspend fun createList(name: String, color: String?): TaskList {
        val body = JSONObject().put("name", name)
        if (color != null) body.put("color", color)
        val r = io { call("POST", "/lists", body, true) }
        return parseList(r.getJSONObject("list"))
    }

    /**
     * A three-way rule for color: clearColor wins and sends JSON null, a non-null color sets it,
     * and otherwise the key is absent and the color stays unchanged. PATCH may go out as POST with
     * an override header (see execute).
     */
    suspend fun patchList(id: String, name: String?, color: String?, clearColor: Boolean): TaskList {
        val body = JSONObject()
        if (name != null) body.put("name", name)
        when {
            clearColor -> body.put("color", JSONObject.NULL)
            color != null -> body.put("color", color)
        }
        val r = io { call("PATCH", "/lists/$id", body, true) }
        return parseList(r.getJSONObject("list"))
    }

    /** Liste inkl. Freigaben. */
    suspend fun getListDetail(id: String): Pair<TaskList, List<Share>> {
        val r = io { call("GET", "/lists/$id", null, true) }
        val list = parseList(r.getJSONObject("list"))
        // A missing share array yields an empty list.
        val sh = r.optJSONArray("share") ?: JSONArray()
        return list to parseShareArray(sh)
    }

    suspend fun deleteList(id: String) {
        io { call("DELETE", "/lists/$id", null, true) }
    }

    // ---- Freigabe ----------------------------------------------------------

    suspend fun getShares(listId: String): List<Share> {
        val r = io { call("GET", "/lists/$listId/share", null, true) }
        return parseShareArray(r.optJSONArray("share") ?: JSONArray())
    }

    /**
     * Also subject to the PATCH-to-POST fallback in execute.
     */
    suspend fun patchShare(listId: String, userId: String, permission: String): Share {
        val r = io { call("PATCH", "/lists/$listId/share/$userId", JSONObject().put("permission", permission), true) }
        return parseShare(r.getJSONObject("share"))
    }

    suspend fun removeShare(listId: String, userId: String) {
        io { call("DELETE", "/lists/$listId/share/$userId", null, true) }
    }

    // ---- Freigabelinks -----------------------------------------------------

    data class ExportResult(val fileName: String, val bytes: ByteArray)

    /**
     * Holds only the server's message text, or "" if none came back.
     */
    data class RegisterResult(val message: String)

    /** CSV-Export: lädt den fertigen Datei-Body von GET /export. */
    suspend fun exportCsv(): ExportResult = withContext(Dispatchers.IO) { exportRaw(retry = true) }

    /**
     * Mirrors call but returns raw bytes. The token is sent whenever one is present, and the read
     * timeout is 30 s instead of 15 s.
     */
    private fun exportRaw(retry: Boolean): ExportResult {
        val (conn, code) = try {
            val c = (URL(serverUrl + "/export").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 30_000
                accessToken?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            c to c.responseCode
        } catch (e: UnknownHostException) { throw ApiException(0, "NETWORK", e.message ?: "") }
        catch (e: SocketTimeoutException) { throw ApiException(0, "TIMEOUT", e.message ?: "") }
        catch (e: IOException) { throw ApiException(0, "NETWORK", e.message ?: "") }
        if (code in 200..299) {
            val bytes = conn.inputStream.use { it.readBytes() }
            val name = conn.getHeaderField("Content-Disposition")
                ?.let { Regex("filename=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
                ?: "todo-export.csv"
            return ExportResult(name, bytes)
        }
        // Error bodies are parsed exactly as in call, so codes and BAD_RESPONSE behave the same.
        val text = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        val err = parseError(code, text)
        // The same refresh-once rule as in call, without an auth check, because the export always
        // sends the token it has.
        if (code == 401 && err.code == "UNAUTHENTICATED" && retry && !refreshToken.isNullOrBlank()) {
            try { refresh() } catch (re: ApiException) { if (re.http == 0) throw re; clearSession(); throw ApiException(401, "SESSION_EXPIRED", re.message) }
            return exportRaw(false)
        }
        throw err
    }

    suspend fun createShareLink(listId: String, permission: String, rotate: Boolean = false): ShareLinkResult {
        // rotate is sent only when true; otherwise the key is absent.
        val body = JSONObject().put("permission", permission).apply { if (rotate) put("rotate", true) }
        val r = io { call("POST", "/lists/$listId/share-links", body, true) }
        // A JSON null or blank url becomes null. If the server omits "created", it defaults to
        // whether a url came back.
        val urlVal = if (r.isNull("url")) null else r.optString("url", "").ifBlank { null }
        return ShareLinkResult(
            url = urlVal,
            link = parseShareLink(r.getJSONObject("shareLink")),
            created = r.optBoolean("created", urlVal != null)
        )
    }

    suspend fun leaveShare(listId: String) {
        io { call("DELETE", "/lists/$listId/share", null, true) }
    }

    // ---- Fehlerberichte ----------------------------------------------------

    /** Ist die Fehlerbericht-Funktion für diesen Benutzer verfügbar?
     *  Fehler ⇒ false. */
    suspend fun bugReportCan(): Boolean = withContext(Dispatchers.IO) {
        // Both flags must be true. Any ApiException, including NETWORK or SESSION_EXPIRED, reads
        // as false instead of failing.
        try {
            val r = call("GET", "/bug-reports/can", null, true)
            r.optBoolean("enabled", false) && r.optBoolean("allowed", false)
        } catch (e: ApiException) { false }
    }

    /** Sendet einen Fehlerbericht. Liefert die ID des Berichts. */
    suspend fun createBugReport(title: String, description: String, severity: String, reproSteps: String?): String {
        // source is always "android"; null or blank reproSteps are left out of the body.
        val body = JSONObject().put("title", title).put("description", description)
            .put("severity", severity).put("source", "android")
        if (!reproSteps.isNullOrBlank()) body.put("reproSteps", reproSteps)
        val r = io { call("POST", "/bug-reports", body, true) }
        return r.getJSONObject("bugReport").getString("id")
    }

    // ---- Aufgaben ----------------------------------------------------------

    suspend fun getTasks(listId: String): List<Task> {
        val r = io { call("GET", "/lists/$listId/tasks?limit=200", null, true) }
        return parseTaskArray(r.getJSONArray("tasks"))
    }

    suspend fun createTask(listId: String, title: String, dueDate: String?): Task {
        // A new random UUID is generated on every call, so repeating createTask sends a different
        // clientId each time.
        val body = JSONObject().put("title", title).put("orderHint", newOrderHint()).put("clientId", UUID.randomUUID().toString())
        if (dueDate != null) body.put("dueDate", dueDate)
        val r = io { call("POST", "/lists/$listId/tasks", body, true) }
        return parseTask(r.getJSONObject("task"))
    }

    suspend fun patchTask(
        id: String,
        title: String? = null,
        notes: String? = null, clearNotes: Boolean = false,
        done: Boolean? = null,
        dueDate: String? = null, clearDue: Boolean = false
    ): Task {
        // The same three-way pattern as patchList for notes and dueDate: a clear flag wins and
        // sends JSON null, a value sets the field, and null leaves it out. done=false is still
        // sent, because only null is skipped.
        val body = JSONObject()
        if (title != null) body.put("title", title)
        when {
            clearNotes -> body.put("notes", JSONObject.NULL)
            notes != null -> body.put("notes", notes)
        }
        if (done != null) body.put("done", done)
        when {
            clearDue -> body.put("dueDate", JSONObject.NULL)
            dueDate != null -> body.put("dueDate", dueDate)
        }
        val r = io { call("PATCH", "/tasks/$id", body, true) }
        return parseTask(r.getJSONObject("task"))
    }

    suspend fun deleteTask(id: String) {
        // Works with an empty response body because call turns a blank 2xx body into an empty
        // object.
        io { call("DELETE", "/tasks/$id", null, true) }
    }

    // ---- Synchronisation ----------------------------------------------------

    /** Sendet einen Push-Batch an POST /sync/batch. */
    suspend fun pushBatch(deviceId: String, mutations: JSONArray): JSONObject {
        // Returns the raw response object; reading its result is left to the caller.
        val body = JSONObject().put("deviceId", deviceId).put("mutations", mutations)
        return io { call("POST", "/sync/batch", body, true) }
    }

    /** Zieht Änderungen seit `cursor` (GET /sync). */
    suspend fun pullSync(cursor: String?, limit: Int = 500): JSONObject {
        // Without a cursor only the limit is sent; the cursor is appended to the query string as
        // passed in.
        val path = if (cursor == null) "/sync?limit=$limit" else "/sync?limit=$limit&cursor=$cursor"
        return io { call("GET", path, null, true) }
    }
}

/**
 * Map a machine error code (+ backend message if any) to a user-facing string.
 */
fun errText(
    context: Context,
    code: String,
    message: String,
    retryAfterMinutes: Int = 0,
    hasRetryWindow: Boolean = false,
): String {
    // Known codes map to string resources. QUOTA_EXCEEDED prefers the server message,
    // VALIDATION_ERROR puts the message into its resource, and INVALID_REFRESH_TOKEN and
    // SESSION_EXPIRED share one text. Unknown codes show the server message, or a fallback text
    // that contains the code.
    val res = context.resources
    return when (code) {
        "NETWORK" -> res.getString(R.string.err_network)
        "TIMEOUT" -> res.getString(R.string.err_timeout)
        "BAD_RESPONSE" -> res.getString(R.string.err_bad_response)
        "UNAUTHENTICATED" -> res.getString(R.string.err_unauthenticated)
        "SESSION_EXPIRED" -> res.getString(R.string.err_session_expired)
        "INVALID_CREDENTIALS" -> res.getString(R.string.err_invalid_credentials)
        "INVALID_TOTP" -> res.getString(R.string.err_totp)
        "INVALID_PRE_SESSION" -> res.getString(R.string.err_totp_expired)
        "TOTP_LOCKED" -> res.getString(R.string.err_totp_locked)
        "INVALID_REFRESH_TOKEN" -> res.getString(R.string.err_session_expired)
        "FORBIDDEN" -> res.getString(R.string.err_forbidden)
        "NOT_FOUND" -> res.getString(R.string.err_not_found)
        "CONFLICT" -> res.getString(R.string.err_conflict)
        "QUOTA_EXCEEDED" -> message.ifBlank { res.getString(R.string.err_quota) }
        "RATE_LIMITED" -> res.getString(R.string.err_rate_limited)
        "REGISTRATION_INCOMPLETE" -> res.getString(R.string.err_registration_incomplete)
        "BUGREPORT_UNAVAILABLE" -> res.getString(R.string.err_bugreport_unavailable)
        "VALIDATION_ERROR" -> res.getString(R.string.err_validation, message)
        "SIGNUP_PAUSED" -> {
            val title = res.getString(R.string.auth_paused_title)
            val body = res.getString(R.string.auth_paused_body)
            val accounts = res.getString(R.string.auth_paused_accounts)
            // With a retry window, for example 3 minutes, the minute count is formatted into the
            // retry text; otherwise a generic retry line is used. The four parts are joined with
            // newlines.
            val retry =
                if (hasRetryWindow) {
                    res.getString(R.string.auth_paused_retry_n, retryAfterMinutes)
                } else {
                    res.getString(R.string.auth_paused_retry)
                }
            "$title\n$body\n$accounts\n$retry"
        }
        else -> message.ifBlank { res.getString(R.string.err_fallback, code) }
    }
}
