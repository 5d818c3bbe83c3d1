package de.jw69.todo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.scene.ComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Drives MainActivity under Robolectric as a user would. Taps, typing and back presses go through
 * the Compose scene (semantics actions, key and pointer events); after each action the app
 * settles, and screen() lists the texts on screen.
 */
@OptIn(InternalComposeUiApi::class)
class AppDriver {
    private lateinit var controller: ActivityController<MainActivity>

    /** The current activity; after activity.recreate() the controller holds the new one. */
    val activity: MainActivity get() = controller.get()

    val scene: ComposeScene get() = checkNotNull(activity.composeScene) { "MainActivity shows no content" }

    /** Where frames are drawn; made anew when the scene's size changes (a recreated activity). */
    private var surface: Surface? = null

    /** Frame time handed to the scene; 16 ms per drawn frame, so animations finish without waiting. */
    private var frameNanos = 0L

    /** Robolectric's clock follows the real one from here on (see settle). */
    private var clockMark = System.currentTimeMillis()

    /** How far waitFor() has moved the app's clock ahead of the real one (for wall-clock alarms). */
    private var waitedMs = 0L

    /** Alarms delivered (intent, time): the app, reading the real clock, may set one again. */
    private val delivered = mutableSetOf<Pair<String, Long>>()

    /** What events() has reported already: toasts shown, notifications shown, the last permission request. */
    private var toastsSeen = 0
    private var notificationsSeen = emptyMap<Pair<String?, Int>, Notification>()
    private var permissionSeen: Any? = null

    /** Points the app at [serverUrl] (its own setting "serverUrl") and launches MainActivity. */
    fun start(serverUrl: String): AppDriver {
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE)
            .edit().putString("serverUrl", serverUrl).commit()
        clockMark = System.currentTimeMillis()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        running = this
        settle()
        return this
    }

    /**
     * Finishes the activity and launches MainActivity again in the same process, as after the app
     * was closed and its process ended: its data (preferences, database, alarms) stays, while
     * AppState forgets what it held in memory, so the next launch restores the saved session.
     */
    fun restart() {
        controller.pause().stop().destroy()
        runCatching { AppState.store.close() }
        ReflectionHelpers.setStaticField(AppState::class.java, "initialized", false)
        listOf("_session", "_bootstrapping").forEach { name ->
            ReflectionHelpers.getStaticField<MutableStateFlow<Any?>>(AppState::class.java, name).value =
                if (name == "_session") null else false
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /**
     * Lets the app settle: runs the main looper (its clock moved on by the real time passed, so
     * delays expire as on a device), draws frames while the scene has changes, and waits while
     * work on Dispatchers.IO (or the update check) is pending or running. Settled is five quiet
     * rounds in a row over at least QUIET_MS.
     */
    fun settle(timeoutMs: Long = 20_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var frames = 0
        var quiet = 0
        var quietSince = System.currentTimeMillis()
        while ((quiet < 5 || System.currentTimeMillis() - quietSince < QUIET_MS) && System.currentTimeMillis() < deadline) {
            val looper = shadowOf(Looper.getMainLooper())
            // At most MAX_STEP_MS a round, so a slow machine does not skip past a snackbar or toast.
            val now = System.currentTimeMillis()
            looper.idleFor(minOf(now - clockMark, MAX_STEP_MS), TimeUnit.MILLISECONDS)
            clockMark = now
            deliverDueAlarms()
            Snapshot.sendApplyNotifications()
            val scene = activity.composeScene
            val dirty = scene != null && scene.hasInvalidations()
            if (scene != null && dirty) { frame(scene); frames++ }
            // An endless animation keeps both the scene and the looper busy; past MAX_FRAMES only
            // background work counts.
            val busy = (frames < MAX_FRAMES && (dirty || !looper.isIdle)) || backgroundBusy()
            if (busy) quietSince = System.currentTimeMillis()
            quiet = if (busy) 0 else quiet + 1
            if (!dirty || frames >= MAX_FRAMES) Thread.sleep(10)
        }
    }

    /** Moves the app's clock on by [ms] (timeouts, snackbars, long presses), then settles. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        settle()
    }

    /** Lets [seconds] pass on the app's clock; alarms that come due meanwhile reach their receivers. */
    fun waitFor(seconds: Long) {
        waitedMs += seconds * 1000
        advance(seconds * 1000)
    }

    /** Fires the alarms now due, wall-clock ones against the real time plus what waitFor() added. */
    private fun deliverDueAlarms() {
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter {
            val wall = it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP
            it.triggerAtMs <= if (wall) System.currentTimeMillis() + waitedMs else SystemClock.elapsedRealtime()
        }.forEach { if (delivered.add(shadowOf(it.operation).savedIntent.toUri(0) to it.triggerAtMs)) alarms.fireAlarm(it) }
    }

    /**
     * The texts on screen, one line per semantics node within the screen's bounds (a closed drawer
     * or rows scrolled away are left out; dialogs and menus come last): its text, field content
     * in quotes, (content description), #testTag and [x]/[ ]/[selected]/[disabled].
     */
    fun screen(): List<String> = nodes().filter(::onScreen).mapNotNull { describe(it) }

    /** Clicks the node whose text, content description or testTag is [target] (or contains it). */
    fun tap(target: String) {
        val node = find(target) { clickable(it) != null }
        val click = clickable(node) ?: throw IllegalArgumentException("'$target' is not clickable")
        check(SemanticsProperties.Disabled !in click.config) { "'$target' is disabled" }
        click.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    /** A touch at [x], [y] (pixels of the scene, as in shot's image): press and release. */
    fun tapAt(x: Float, y: Float) {
        scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), type = PointerType.Touch)
        hold(FRAME_MS)
        scene.sendPointerEvent(PointerEventType.Release, Offset(x, y), type = PointerType.Touch)
        settle()
    }

    /** A touch long press on the node [target]: pressed, held, released where it began. */
    fun press(target: String) = drag(target, 0f)

    /** Replaces the text of the field tagged [tag] (or labelled so) by [text]. */
    fun type(tag: String, text: String) {
        val node = find(tag) { editable(it) != null }
        val field = editable(node) ?: throw IllegalArgumentException("'$tag' is no text field")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle()
    }

    /**
     * The system back: an open dialog, sheet or menu (a layer above the content) gets it as a key
     * press, as its window would; otherwise the activity (BackHandlers, else it finishes).
     */
    fun back() {
        if (activity.composeRoots.size > 1) {
            scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown))
            scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyUp))
        } else {
            @Suppress("DEPRECATION")
            activity.onBackPressed()
        }
        settle()
    }

    /** Touch drag of the node [target] by [dy] px after a long press (reordering by drag); 0 is a plain long press. */
    fun drag(target: String, dy: Float) {
        val start = find(target) { true }.boundsInWindow.center
        val scene = scene
        scene.sendPointerEvent(PointerEventType.Press, start, type = PointerType.Touch)
        hold(LONG_PRESS_MS)
        for (i in 1..DRAG_STEPS) {
            scene.sendPointerEvent(PointerEventType.Move, start + Offset(0f, dy * i / DRAG_STEPS), type = PointerType.Touch)
            hold(FRAME_MS)
        }
        scene.sendPointerEvent(PointerEventType.Release, start + Offset(0f, dy), type = PointerType.Touch)
        settle()
    }

    /** Touch swipe of the node [target] by [dx] px sideways, without a pause (negative: to the left). */
    fun swipe(target: String, dx: Float) {
        val start = find(target) { true }.boundsInWindow.center
        scene.sendPointerEvent(PointerEventType.Press, start, type = PointerType.Touch)
        for (i in 1..DRAG_STEPS) scene.sendPointerEvent(PointerEventType.Move, start + Offset(dx * i / DRAG_STEPS, 0f), type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, start + Offset(dx, 0f), type = PointerType.Touch)
        settle()
    }

    /** Renders the scene to a PNG file. */
    fun shot(file: File) {
        draw(scene).makeImageSnapshot().use { image ->
            file.writeBytes(checkNotNull(image.encodeToData(EncodedImageFormat.PNG)).bytes)
        }
    }

    private fun frame(scene: ComposeScene) {
        frameNanos += FRAME_MS * 1_000_000
        draw(scene)
    }

    private fun draw(scene: ComposeScene): Surface {
        val size = checkNotNull(scene.size)
        val target = surface?.takeIf { it.width == size.width && it.height == size.height }
            ?: Surface.makeRasterN32Premul(size.width, size.height).also { surface?.close(); surface = it }
        target.canvas.clear(0)
        scene.render(target.canvas.asComposeCanvas(), frameNanos)
        return target
    }

    private fun hold(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        Snapshot.sendApplyNotifications()
        frame(scene)
    }

    /** All semantics nodes, unmerged, layer by layer (the content first, dialogs and menus after it). */
    private fun nodes(): List<SemanticsNode> =
        activity.composeRoots.flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun tree(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { tree(it) }

    private fun onScreen(node: SemanticsNode): Boolean {
        val size = checkNotNull(scene.size)
        val bounds = node.boundsInWindow
        return bounds.right > 0 && bounds.bottom > 0 && bounds.left < size.width && bounds.top < size.height
    }

    private fun labels(node: SemanticsNode): List<String> {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        return listOfNotNull(c.getOrNull(SemanticsProperties.TestTag), texts.joinToString(" ")) + texts +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /**
     * Only what a user can reach: nodes on screen, in the topmost layer (an open dialog, sheet or
     * menu takes every touch; a tap outside a menu only closes it). An exact match beats a partial
     * one (ignoring case), and among equals a node that [fits] beats one that does not.
     */
    private fun find(target: String, fits: (SemanticsNode) -> Boolean): SemanticsNode {
        // What a slow background answer brings is waited for a while, as a user would.
        val deadline = System.currentTimeMillis() + FIND_WAIT_MS
        while (true) {
            val all = tree(activity.composeRoots.last().semanticsOwner.unmergedRootSemanticsNode).filter(::onScreen)
            val exact = all.filter { target in labels(it) }
            val partial = all.filter { n -> labels(n).any { it.contains(target, ignoreCase = true) } }
            (exact.firstOrNull(fits) ?: exact.firstOrNull() ?: partial.firstOrNull(fits) ?: partial.firstOrNull())
                ?.let { return it }
            if (System.currentTimeMillis() > deadline) throw IllegalArgumentException("nothing on screen matches '$target'")
            Thread.sleep(50)
            settle()
        }
    }

    private fun clickable(node: SemanticsNode) =
        generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }

    /** The field itself, one inside it (a tag on the decoration), or the field around a label. */
    private fun editable(node: SemanticsNode) =
        tree(node).firstOrNull { SemanticsActions.SetText in it.config }
            ?: generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.SetText in it.config }

    /**
     * What the phone showed beside the screen since the last call: toasts, notifications posted
     * or cancelled, activities the app started and permissions it asked for.
     */
    fun events(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        val toasts = shadowOf(app).shownToasts
        val out = toasts.drop(toastsSeen).mapTo(mutableListOf()) { "toast: " + ReflectionHelpers.getField<CharSequence>(Shadow.extract(it), "text") }
        toastsSeen = toasts.size
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications
            .associate { (it.tag to it.id) to it.notification }
        shown.filter { (key, n) -> notificationsSeen[key] !== n }.values.forEach { n ->
            out += "notification: " + listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT)
                .mapNotNull { n.extras.getCharSequence(it) }.joinToString(" - ")
        }
        (notificationsSeen.keys - shown.keys).forEach { out += "notification cancelled: ${it.second}" }
        notificationsSeen = shown
        // (A permission request is an activity too; it gets its own line below.)
        generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            .forEach { out += "activity: " + describe(it) }
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== permissionSeen }?.let {
            permissionSeen = it
            out += "permission asked: " + it.requestedPermissions.joinToString()
        }
        return out
    }

    /** An intent's action and what it carries: title, type, address, text, and a file's name and first line. */
    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        return listOfNotNull(
            intent.action?.substringAfterLast('.'),
            intent.getCharSequenceExtra(Intent.EXTRA_TITLE)?.let { "\"$it\"" },
            intent.type, intent.dataString,
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { "text: $it" },
            stream?.let { "file ${it.lastPathSegment}: " + activity.contentResolver.openInputStream(it)!!.bufferedReader().use { r -> r.readLine() } },
            inner?.let { "(" + describe(it) + ")" },
        ).joinToString(" ")
    }

    private fun describe(node: SemanticsNode): String? {
        val c = node.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.ifBlank { null },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "\"$it\"" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ", "(", ")"),
            c.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" },
        )
        if (parts.isEmpty()) return null
        val state = listOfNotNull(
            when (c.getOrNull(SemanticsProperties.ToggleableState)) {
                ToggleableState.On -> "[x]"
                ToggleableState.Off -> "[ ]"
                ToggleableState.Indeterminate -> "[-]"
                null -> null
            },
            "[selected]".takeIf { c.getOrNull(SemanticsProperties.Selected) == true },
            "[disabled]".takeIf { SemanticsProperties.Disabled in c },
        )
        return (parts + state).joinToString(" ")
    }

    companion object {
        /** The driver whose activity runs now, until end(). */
        private var running: AppDriver? = null

        /**
         * Ends the app as its process would end after a test: the activity is destroyed (its
         * composition, effects and collectors end) and the work the app still has off the main
         * thread runs out, its answers handled, so that none of it reaches the next test's app.
         */
        fun end() {
            running?.let { it.controller.pause().stop().destroy() }
            running = null
            val looper = shadowOf(Looper.getMainLooper())
            val deadline = System.currentTimeMillis() + 20_000
            var quiet = 0
            while (quiet < 3 && System.currentTimeMillis() < deadline) {
                looper.idle()
                quiet = if (backgroundBusy() || !looper.isIdle) 0 else quiet + 1
                Thread.sleep(10)
            }
        }

        /**
         * Work off the main thread: tasks on Dispatchers.IO from the moment they are dispatched
         * until they end (the scheduler's own count of blocking tasks, so a task that no worker
         * has picked up yet counts too), any task a worker runs, and the update check's thread.
         */
        private fun backgroundBusy(): Boolean {
            val state = ReflectionHelpers.getField<Long>(scheduler, "controlState\$volatile")
            return ReflectionHelpers.callInstanceMethod<Int>(scheduler, "blockingTasks", ClassParameter.from(Long::class.javaPrimitiveType, state)) > 0 ||
                Thread.getAllStackTraces().any { (thread, stack) -> thread.name == "update-check" || stack.any { it.methodName == "runSafely" } }
        }

        /** The coroutine scheduler behind Dispatchers.IO. */
        private val scheduler: Any = ReflectionHelpers.getField(
            Class.forName("kotlinx.coroutines.scheduling.DefaultScheduler").getField("INSTANCE").get(null), "coroutineScheduler")

        private const val MAX_FRAMES = 120
        private const val MAX_STEP_MS = 100L
        private const val FIND_WAIT_MS = 5_000L
        private const val QUIET_MS = 150L
        private const val FRAME_MS = 16L
        private const val LONG_PRESS_MS = 600L
        private const val DRAG_STEPS = 10
    }
}
