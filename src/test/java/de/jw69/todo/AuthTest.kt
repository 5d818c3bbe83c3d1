package de.jw69.todo

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.TodoServer
import stubs.server.totpCode
import java.net.InetSocketAddress

/** Sign-in: register, sign in, the two-factor step, server address, language, restore. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own running stub server;
     * stop() ends the driver first, then shuts the server.
     */
    private val server = TodoServer().start()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * These are the preferences the app's own session lives in; the tests assert on what the app
     * wrote here.
     */
    private val prefs = ctx.getSharedPreferences("session", 0)

    @After fun stop() {
        AppDriver.end()
        server.stop()
    }

    /**
     * Registers on preferences other than "session", so the account exists on the server while the
     * app under test has no saved session.
     */
    private fun account(email: String) = Api(ctx.getSharedPreferences("other", 0)).apply {
        saveServerUrl(server.baseUrl)
        runBlocking { register(email, "geheim1!", "Anna") }
    }

    /**
     * Passes if any screen line contains the text as a substring; on failure the message lists the
     * whole screen.
     */
    private fun AppDriver.shows(text: String) = assertTrue("'$text' in ${screen()}", screen().any { text in it })

    private fun AppDriver.signIn(email: String, password: String) {
        type("email", email); type("password", password); tap("authSubmit")
    }

    @Test fun registersAfterTheFormChecksThenReturnsToSignIn() {
        val app = AppDriver().start(server.baseUrl)
        app.tap("No account yet? Sign up")
        app.type("email", "neu@example.org")
        app.type("password", "geheim12")
        // The rule error appears as soon as the password is typed, before any submit: "geheim12"
        // has a digit but no special character.
        app.shows("The password must contain at least one special character.")
        app.type("password", "geheim1!")
        app.type("passwordConfirm", "geheim2!")
        app.tap("authSubmit")
        app.shows("The passwords do not match.")
        app.type("passwordConfirm", "geheim1!")
        app.type("displayName", "Neu")
        app.tap("authSubmit")
        app.shows("Please accept the terms of use.")
        app.tap("terms")
        app.tap("authSubmit")
        app.shows("Almost done!")
        app.tap("backToLogin")
        app.shows("Sign in to your account.")
        app.tap("No account yet? Sign up")
        app.type("passwordConfirm", "geheim1!")
        app.tap("terms")
        // The second sign-up refills only the confirmation and the terms box, and the test expects
        // this message rather than a form check.
        app.tap("authSubmit")
        app.shows("The data has been changed in the meantime.")
    }

    @Test fun wrongPasswordShowsItsErrorAndTheRightOneOpensTheLists() {
        account("anna@example.org")
        val app = AppDriver().start(server.baseUrl)
        app.signIn("anna@example.org", "falsch1!")
        app.shows("Wrong email or password.")
        app.signIn("anna@example.org", "geheim1!")
        app.shows("No lists yet")
        assertEquals("anna@example.org", prefs.getString("userEmail", null))
    }

    @Test fun twoFactorStepKeepsItsFieldOnAWrongCodeAndEndsWhenThePreSessionExpires() {
        val secret = "JBFHX9CSUMMI2IFV"
        account("anna@example.org")
        server.setTotpSecret("anna@example.org", secret)
        val app = AppDriver().start(server.baseUrl)
        app.signIn("anna@example.org", "geheim1!")
        // Uses "000000" unless that happens to be the current code, and "111111" then, so the
        // first code sent is always wrong.
        app.type("totpCode", "000000".takeIf { it != totpCode(secret) } ?: "111111")
        app.tap("authSubmit")
        app.shows("The code is invalid.")
        app.type("totpCode", totpCode(secret))
        app.tap("authSubmit")
        app.shows("No lists yet")

        app.tap("drawerMenu")
        app.tap("logoutAction")
        app.tap("confirmLogout")
        // A negative lifetime makes the pre-session from the next sign-in already expired when the
        // code is sent; the flow must then leave the two-factor step, so no #totpCode line is
        // left.
        server.preAuthTtlSeconds = -1
        app.signIn("anna@example.org", "geheim1!")
        app.type("totpCode", totpCode(secret))
        app.tap("authSubmit")
        app.shows("The sign-in has expired. Please sign in again.")
        assertTrue(app.screen().none { "#totpCode" in it })
    }

    @Test fun serverFieldIsSavedOnlyWhenTheChecksPassAndUsedFromThen() {
        account("anna@example.org")
        // Starts on an address other than the stub's, so a successful sign-in shows that the typed
        // address was used.
        val app = AppDriver().start("http://127.0.0.1:9/api/v1")
        app.tap("Show server setting")
        // The trailing slash is typed on purpose: the value asserted as saved below has no
        // trailing slash.
        app.type("serverUrl", server.baseUrl + "/")
        // "anna" fails the email check, so the typed address must not be saved yet.
        app.signIn("anna", "geheim1!")
        app.shows("Please enter a valid email address.")
        assertEquals("http://127.0.0.1:9/api/v1", prefs.getString("serverUrl", null))
        app.signIn("anna@example.org", "geheim1!")
        app.shows("No lists yet")
        assertEquals(server.baseUrl, prefs.getString("serverUrl", null))
        assertEquals(server.baseUrl, AppState.api.serverUrl)
    }

    @Test fun languageToggleSwitchesTheSignInScreenAtOnce() {
        val app = AppDriver().start(server.baseUrl)
        app.shows("Sign in to your account.")
        app.tap("authLangToggle")
        app.shows("Anmelden")
        assertEquals("de", LangPrefs.mode(ctx))
        app.tap("authLangToggle")
        app.shows("Sign in to your account.")
    }

    @Test fun savedSessionOpensOnTheCachedUserAndRefreshesAnExpiredToken() {
        val anna = account("anna@example.org")
        // With a negative lifetime the login issues an access token that is already expired. It is
        // copied into the app's preferences and the lifetime is restored, so starting the app must
        // refresh it into a new token.
        server.accessTtlSeconds = -1
        runBlocking { anna.login("anna@example.org", "geheim1!") }
        copySession(anna)
        server.accessTtlSeconds = 900
        val app = AppDriver().start(server.baseUrl)
        app.shows("No lists yet")
        assertNotEquals(anna.accessToken, prefs.getString("accessToken", null))
        assertEquals("anna@example.org", AppState.session.value?.user?.email)
    }

    @Test fun anUnreachableServerKeepsTheCachedSession() {
        val anna = account("anna@example.org")
        runBlocking { anna.login("anna@example.org", "geheim1!") }
        copySession(anna)
        // With the server gone the start can neither refresh nor verify, and the cached session
        // must survive.
        server.stop()
        AppDriver().start(server.baseUrl).shows("No lists yet")
        assertTrue(AppState.api.hasSession())
    }

    @Test fun revokedRefreshTokenSignsOutOnStart() {
        // These tokens were never issued by the stub, so the refresh at start is refused and the
        // app signs out.
        prefs.edit().putString("userId", "u").putString("accessToken", "alt").putString("refreshToken", "alt").commit()
        val app = AppDriver().start(server.baseUrl)
        app.shows("Sign in to your account.")
        assertFalse(AppState.api.hasSession())
    }

    private fun copySession(from: Api) {
        prefs.edit().putString("userId", from.user!!.id).putString("userEmail", from.user!!.email)
            .putString("userDisplay", "Anna").putString("accessToken", from.accessToken)
            .putString("refreshToken", from.refreshToken).commit()
    }

    // ---- rules --------------------------------------------------------------------------------

    @Test fun passwordRulesAreCheckedInOrder() {
        // "abc1!" has a digit and a special character but fails on length first. "abcdefgh" passes
        // length but has no digit. The space in "abcdef 1" counts as a special character.
        assertEquals(R.string.val_password_min, passwordRuleError("abc1!"))
        assertEquals(R.string.val_password_number, passwordRuleError("abcdefgh"))
        assertEquals(R.string.val_password_special, passwordRuleError("abcdefg1"))
        assertNull(passwordRuleError("abcdef 1"))
    }

    @Test fun errorsAreMappedWithPausedSignupMinutesRoundedUp() {
        // Port 0 lets the system pick a free port. Every path answers 503 with SIGNUP_PAUSED and a
        // retry of "2.1" minutes sent as a string, which must round up to 3.
        val paused = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = """{"error":{"code":"SIGNUP_PAUSED","message":"","details":{"retryAfterMinutes":"2.1"}}}""".toByteArray()
                ex.sendResponseHeaders(503, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val api = Api(ctx.getSharedPreferences("paused", 0)).apply { saveServerUrl("http://127.0.0.1:${paused.address.port}") }
            // The try yields null when no exception is thrown, so the !! fails the test in that
            // case.
            val e = try { runBlocking { api.register("a@b.de", "geheim1!", "A") }; null } catch (e: ApiException) { e }!!
            assertEquals(3, e.retryAfterMinutes)
            assertTrue(errText(ctx, e.code, e.message, e.retryAfterMinutes, e.hasRetryWindow).endsWith("Please try again in 3 minutes."))
        } finally {
            paused.stop(0)
        }
        // Without a retry window the minutes are ignored, and the last line is the generic text.
        assertEquals("Please try again later.", errText(ctx, "SIGNUP_PAUSED", "", 5, false).lines().last())
        assertEquals("Wrong email or password.", errText(ctx, "INVALID_CREDENTIALS", "server text"))
        // An unknown code shows the server's message; with an empty message, the fallback text
        // names the code itself.
        assertEquals("Teapot", errText(ctx, "TEAPOT", "Teapot"))
        assertEquals("Unknown error (TEAPOT)", errText(ctx, "TEAPOT", ""))
    }

    @Test fun anExpiredAccessTokenIsRefreshedOnceAndAFailedRefreshEndsTheSession() {
        val anna = account("anna@example.org")
        runBlocking { anna.login("anna@example.org", "geheim1!") }
        // Every token the stub issues is now already expired. After one refresh, the retried call
        // gets 401 again and must fail with UNAUTHENTICATED instead of refreshing a second time.
        server.accessTtlSeconds = -1
        anna.accessToken = "abgelaufen"
        try {
            runBlocking { anna.me() }
            fail("a second 401 must not refresh again")
        } catch (e: ApiException) {
            assertEquals("UNAUTHENTICATED", e.code)
        }
        // With a normal lifetime the single refresh yields a usable token, and me() succeeds.
        server.accessTtlSeconds = 900
        anna.accessToken = "abgelaufen"
        assertEquals("anna@example.org", runBlocking { anna.me() }.email)
        anna.accessToken = "abgelaufen"
        // The stub does not know this refresh token, so the refresh fails; that ends in
        // SESSION_EXPIRED and a cleared session.
        anna.refreshToken = "unbekannt"
        try {
            runBlocking { anna.me() }
            fail()
        } catch (e: ApiException) {
            assertEquals("SESSION_EXPIRED", e.code)
            assertFalse(anna.hasSession())
        }
    }

    @Test fun aRefreshKeepsTheStoredRefreshTokenAndOneThatCannotReachTheServerKeepsTheSession() {
        var reachable = true
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                val (code, body) = when {
                    // Closing the exchange without a response drops the connection, which the
                    // client must report as NETWORK.
                    path == "/auth/refresh" && !reachable -> { ex.close(); return@createContext }
                    // The refresh answer carries only an access token, so the stored refresh token
                    // "rt" must stay.
                    path == "/auth/refresh" -> 200 to """{"accessToken":"neu"}"""
                    // Any other request gets 401 unless it carries the refreshed token, so the
                    // first me() with "alt" forces a refresh.
                    ex.requestHeaders.getFirst("Authorization") != "Bearer neu" ->
                        401 to """{"error":{"code":"UNAUTHENTICATED","message":""}}"""
                    else -> 200 to """{"user":{"id":"u1","email":"anna@example.org","displayName":"Anna"}}"""
                }
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val prefs = ctx.getSharedPreferences("fake", 0)
            val api = Api(prefs).apply {
                saveServerUrl("http://127.0.0.1:${fake.address.port}")
                saveSession(User("u1", "anna@example.org", "Anna"), "alt", "rt", "anna@example.org")
            }
            assertEquals("Anna", runBlocking { api.me() }.displayName)
            // A fresh Api on the same preferences reads what was persisted, not the in-memory
            // value.
            assertEquals("rt", Api(prefs).refreshToken)
            reachable = false
            // Each call starts from the stale token, so each one tries a refresh that cannot
            // connect.
            for (call in listOf<suspend () -> Any>({ api.me() }, { api.exportCsv() })) {
                api.accessToken = "alt"
                val e = try { runBlocking { call() }; null } catch (e: ApiException) { e }!!
                assertEquals("NETWORK", e.code)
                assertEquals("rt", Api(prefs).refreshToken)
            }
        } finally {
            fake.stop(0)
        }
    }
}
