package de.jw69.todo

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/**
 * The start (README): launches the app under Robolectric against the server given as first
 * argument and reads commands from standard input:
 *   tap <text or testTag> | type <testTag> <text> | back | shot <file.png> | quit
 * After each command it prints the texts on screen. Run through main() (JUnitCore), since
 * Robolectric sets up the Android host for a test; its name keeps surefire from picking it up.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val app = AppDriver().start(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER))
        show(app)
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            try {
                when (command) {
                    "tap" -> app.tap(rest)
                    "type" -> app.type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                    "back" -> app.back()
                    "shot" -> app.shot(File(rest)).also { println("saved ${File(rest).absolutePath}") }
                    "quit" -> return
                    else -> println("! commands: tap <text or testTag> | type <testTag> <text> | back | shot <file.png> | quit")
                }
            } catch (e: Exception) {
                println("! ${e.message ?: e}")
            }
            if (app.activity.isFinishing) return println("(the app has closed)")
            show(app)
        }
    }

    private fun show(app: AppDriver) {
        println("----")
        app.screen().forEach(::println)
        print("> ")
        System.out.flush()
    }

    companion object {
        private const val SERVER_PROPERTY = "todo.serverUrl"
        private const val DEFAULT_SERVER = "http://127.0.0.1:8080/api/v1"

        @JvmStatic
        fun main(args: Array<String>) {
            // A system property reaches the test class, which Robolectric loads anew in its sandbox.
            args.firstOrNull()?.let { System.setProperty(SERVER_PROPERTY, it) }
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
