package de.jw69.todo

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess

/**
 * The start (README): launches the app under Robolectric against the server given as first
 * argument and reads commands from standard input:
 *   tap <text or testTag> | tap @<x>,<y> | type <testTag> <text> | press <target> | drag <target> <dy>
 *   | swipe <target> <dx> | back | wait <seconds> | restart | shot <file.png> | quit
 * (positions and distances in pixels of shot's image). After each command it prints what the
 * phone showed beside the screen (toasts, notifications, started activities, permission requests)
 * and the texts on screen. Run through main() (JUnitCore), since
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
            // drag and swipe: the target, then the distance as the last word.
            val target = rest.substringBeforeLast(' ')
            val distance = { rest.substringAfterLast(' ').toFloat() }
            try {
                when (command) {
                    "tap" -> if (rest.startsWith("@")) rest.drop(1).split(',').map { it.trim().toFloat() }.let { app.tapAt(it[0], it[1]) }
                        else app.tap(rest)
                    "type" -> app.type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                    "press" -> app.press(rest)
                    "drag" -> app.drag(target, distance())
                    "swipe" -> app.swipe(target, distance())
                    "back" -> app.back()
                    "wait" -> app.waitFor(rest.toLong())
                    "restart" -> app.restart()
                    "shot" -> app.shot(File(rest)).also { println("saved ${File(rest).absolutePath}") }
                    "quit" -> return
                    else -> println("! commands: tap <text or testTag> | tap @<x>,<y> | type <testTag> <text> | press <target> | " +
                        "drag <target> <dy> | swipe <target> <dx> | back | wait <seconds> | restart | shot <file.png> | quit")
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
        app.events().forEach { println("* $it") }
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
            // Robolectric reports each broadcast it delivers (an alarm's, say) on stderr; the start leaves that out.
            System.setErr(object : PrintStream(System.err, true) {
                override fun format(format: String, vararg args: Any?): PrintStream =
                    if (format.startsWith("Intent = ")) this else super.format(format, *args)
            })
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
