/*
 * Accounts and sessions of the REST server stand-in (see TodoServer.kt): registration, salted
 * PBKDF2 password hashes, bearer access tokens that expire, rotating refresh tokens, and the second
 * factor by TOTP (RFC 6238: HmacSHA1, 30 s steps, 6 digits, one step of drift either way).
 */
package stubs.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class Account(val id: String, val email: String, val displayName: String, val salt: ByteArray, val hash: ByteArray) {
    var totpSecret: String? = null
    var totpFailures = 0
    var totpLockedUntil = 0L
}

fun userJson(a: Account) = buildJsonObject { put("id", a.id); put("email", a.email); put("displayName", a.displayName) }

private val random = SecureRandom()
private fun token(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

/** Same rules as the app's passwordRuleError: 8 characters, a digit, a character that is no letter or digit. */
private fun passwordProblem(pw: String): String? = when {
    pw.length < 8 -> "password must have at least 8 characters"
    pw.none { it.isDigit() } -> "password must contain a digit"
    pw.all { it.isLetterOrDigit() } -> "password must contain a special character"
    else -> null
}

private const val MAX_TOTP_FAILURES = 5
private const val TOTP_LOCK_MS = 15 * 60_000L

class Accounts(private val server: TodoServer) {
    val byId = LinkedHashMap<String, Account>()
    private val byEmail = HashMap<String, Account>()
    private val pendingTotp = HashMap<String, String>()            // e-mail -> secret, for accounts to come
    private val accessTokens = HashMap<String, Pair<String, Long>>()  // token -> user id, expiry (ms)
    private val refreshTokens = HashMap<String, String>()            // token -> user id
    private val sessions = HashMap<String, String>()                 // access or refresh token -> session id
    private val preAuth = HashMap<String, Pair<String, Long>>()       // token -> user id, expiry (ms)

    fun setTotpSecret(email: String, secret: String?) {
        val key = email.trim().lowercase()
        if (secret == null) pendingTotp.remove(key) else { base32Decode(secret); pendingTotp[key] = secret }
        byEmail[key]?.let { it.totpSecret = secret; it.totpFailures = 0; it.totpLockedUntil = 0 }
    }

    fun register(b: JsonObject): Reply {
        val email = b.str("email")?.trim()?.lowercase().orEmpty()
        val password = b.str("password").orEmpty()
        val displayName = b.str("displayName")?.trim().orEmpty()
        val problem = when {
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "email is not a valid address"
            passwordProblem(password) != null -> passwordProblem(password)
            displayName.isEmpty() -> "displayName is required"
            b.bool("acceptTerms") != true -> "the terms must be accepted"
            else -> null
        }
        if (problem != null) throw ApiError("VALIDATION_ERROR", problem)
        if (email in byEmail) throw ApiError("CONFLICT", "an account with this e-mail exists")
        val salt = ByteArray(16).also(random::nextBytes)
        val a = Account(newId(), email, displayName, salt, pbkdf2(password, salt))
        a.totpSecret = pendingTotp[email]
        byId[a.id] = a
        byEmail[email] = a
        return ok(buildJsonObject { put("message", "Registration complete, you can sign in now.") }, 201)
    }

    private fun checkPassword(a: Account?, password: String?): Account {
        if (a == null || password == null || !MessageDigest.isEqual(a.hash, pbkdf2(password, a.salt)))
            throw ApiError("INVALID_CREDENTIALS", "e-mail or password is wrong")
        return a
    }

    fun login(b: JsonObject): Reply {
        val a = checkPassword(byEmail[b.str("email")?.trim()?.lowercase().orEmpty()], b.str("password"))
        if (a.totpSecret == null) return session(a)
        val pre = token()
        preAuth[pre] = a.id to System.currentTimeMillis() + server.preAuthTtlSeconds * 1000
        return ok(buildJsonObject { put("totpRequired", true); put("preAuthToken", pre) })
    }

    fun totp(b: JsonObject): Reply {
        val token = b.str("preAuthToken").orEmpty()
        val (userId, expires) = preAuth[token] ?: throw ApiError("INVALID_PRE_SESSION", "sign-in step expired, start again")
        val now = System.currentTimeMillis()
        if (expires < now) { preAuth.remove(token); throw ApiError("INVALID_PRE_SESSION", "sign-in step expired, start again") }
        val a = byId.getValue(userId)
        if (a.totpLockedUntil > now) { preAuth.remove(token); throw ApiError("TOTP_LOCKED", "too many wrong codes, try again later") }
        val code = b.str("code")?.trim().orEmpty()
        val secret = a.totpSecret
        if (secret == null || (-1..1).none { totpCode(secret, now + it * 30_000L) == code }) {
            if (++a.totpFailures < MAX_TOTP_FAILURES) throw ApiError("INVALID_TOTP", "the code is wrong")
            a.totpFailures = 0
            a.totpLockedUntil = now + TOTP_LOCK_MS
            preAuth.remove(token)
            throw ApiError("TOTP_LOCKED", "too many wrong codes, try again later")
        }
        a.totpFailures = 0
        preAuth.remove(token)
        return session(a)
    }

    private fun session(a: Account, sessionId: String = token(), refresh: String = token()): Reply {
        val access = token()
        sessions[access] = sessionId; sessions[refresh] = sessionId
        accessTokens[access] = a.id to System.currentTimeMillis() + server.accessTtlSeconds * 1000
        refreshTokens[refresh] = a.id
        return ok(buildJsonObject {
            put("user", userJson(a)); put("accessToken", access); put("refreshToken", refresh)
            put("expiresIn", server.accessTtlSeconds)
        })
    }

    /** A refresh token stays good until logout, so calls that refresh at the same time all succeed. */
    fun refresh(b: JsonObject): Reply {
        val refresh = b.str("refreshToken").orEmpty()
        val userId = refreshTokens[refresh] ?: throw ApiError("INVALID_REFRESH_TOKEN", "the session has ended")
        return session(byId.getValue(userId), sessions.getValue(refresh), refresh)
    }

    fun logout(req: TodoServer.Req): Reply {
        req.body.str("refreshToken")?.let { refreshTokens.remove(it) }
        req.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens.remove(it.trim()) }
        return noContent
    }

    fun authenticate(header: String?): Account {
        val token = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim().orEmpty()
        val (userId, expires) = accessTokens[token] ?: throw ApiError("UNAUTHENTICATED", "sign-in required")
        if (expires < System.currentTimeMillis()) {
            accessTokens.remove(token)
            throw ApiError("UNAUTHENTICATED", "the access token has expired")
        }
        return byId.getValue(userId)
    }

    /** The sign-in a bearer token belongs to; it outlives refreshes. */
    fun sessionOf(header: String?): String = sessions[header?.removePrefix("Bearer ")?.trim().orEmpty()].orEmpty()

    fun deleteRequest(a: Account, b: JsonObject): Reply {
        checkPassword(a, b.str("password"))
        return ok(buildJsonObject { put("message", "Your account deletion request was received.") }, 202)
    }
}

/** The TOTP code of a base32 secret at a time (RFC 6238 with RFC 4226's truncation). */
fun totpCode(base32Secret: String, atMillis: Long = System.currentTimeMillis()): String {
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32Decode(base32Secret), "HmacSHA1")) }
    val h = mac.doFinal(ByteBuffer.allocate(8).putLong(atMillis / 30_000).array())
    val o = h.last().toInt() and 0xf
    val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
        ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return "%06d".format(bin % 1_000_000)
}

fun base32Decode(s: String): ByteArray {
    val out = ByteArrayOutputStream()
    var buf = 0
    var bits = 0
    for (c in s.uppercase().filter { it != '=' && !it.isWhitespace() }) {
        val v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
        require(v >= 0) { "not base32: $s" }
        buf = (buf shl 5 or v) and 0xfff
        bits += 5
        if (bits >= 8) { bits -= 8; out.write(buf shr bits and 0xff) }
    }
    require(out.size() > 0) { "empty TOTP secret" }
    return out.toByteArray()
}
