/*
 * Starts the app with no saved session against a stub server and checks the sign-in screen's
 * lines, where each input appears as its quoted value followed by "#" and its tag. It also checks
 * that the revealed server field holds the given address.
 */
package de.jw69.todo

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.TodoServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** A fresh start (no saved session) opens on the sign-in screen, pointed at the given server. */
    @Test fun withoutSessionTheAppOpensOnSignIn() {
        val server = TodoServer().start()
        try {
            val app = AppDriver().start(server.baseUrl)
            val screen = app.screen()
            assertTrue("$screen", screen.containsAll(listOf("Todo", "\"\" #email", "\"\" #password", "Sign in")))
            app.tap("Show server setting")
            assertTrue("${app.screen()}", "\"${server.baseUrl}\" #serverUrl" in app.screen())
        } finally {
            AppDriver.end()
            server.stop()
        }
    }
}
