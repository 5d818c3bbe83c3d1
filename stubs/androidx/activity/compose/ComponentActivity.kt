// Stands in for androidx.activity.compose.setContent (androidx.activity:activity-compose): composes
// into an offscreen Compose scene (Compose desktop) sized from the display metrics instead of a
// ComposeView in the window.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.PlatformRootForTest
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The scene is built as ImageComposeScene builds its own (a focused window, dialogs and popups as
 * layers of the same scene), but it also reports its roots, the content's and each layer's, to the
 * activity (composeRoots); ImageComposeScene.roots is no longer implemented in Compose 1.7.
 * Recomposition and effects run on the main looper (Dispatchers.Main); a frame is drawn when the
 * scene is rendered. The activity keeps the scene (composeScene) and closes it in onDestroy.
 * Snapshot changes reach the recomposer on the main looper too (sendApplyNotificationsOnMain).
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeScene?.close()
    sendApplyNotificationsOnMain()
    val metrics = resources.displayMetrics
    val size = IntSize(metrics.widthPixels, metrics.heightPixels)
    val platformContext = object : PlatformContext by PlatformContext.Empty {
        override val windowInfo = object : WindowInfo {
            override val isWindowFocused = true
            override val containerSize = size
        }
        override val rootForTestListener = object : PlatformContext.RootForTestListener {
            override fun onRootForTestCreated(root: PlatformRootForTest) { composeRoots += root }
            override fun onRootForTestDisposed(root: PlatformRootForTest) { composeRoots -= root }
        }
    }
    composeScene = CanvasLayersComposeScene(
        density = Density(metrics.density, resources.configuration.fontScale),
        size = size,
        coroutineContext = Dispatchers.Main,
        composeSceneContext = object : ComposeSceneContext {
            override val platformContext = platformContext
        },
    ).apply {
        setContent { CompositionLocalProvider(LocalContext provides this@setContent, content = content) }
    }
}

private var applyOnMain = false
private val applyPosted = AtomicBoolean()

/**
 * Sends global snapshot changes to the recomposers from the main looper, one send posted at a
 * time, as Android's own snapshot manager does. Compose desktop's GlobalSnapshotManager would send
 * them from AWT's event thread while the recomposer runs on the main looper, and the recomposer
 * loses a change recorded there while it hands on the ones before (recordComposerModifications):
 * that part of the screen never recomposed. So its manager is kept from starting (its started
 * flag set, as in Compose 1.7.3) once per process, before the first scene is built.
 */
private fun sendApplyNotificationsOnMain() {
    // Robolectric drops the main looper's messages between tests, a posted send among them.
    applyPosted.set(false)
    if (applyOnMain) return
    val manager = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
        .getDeclaredField("globalSnapshotManager\$VolatileWrapper\$atomicfu\$private").apply { isAccessible = true }.get(null)
    val started = manager.javaClass.getDeclaredField("started\$volatile").apply { isAccessible = true }
    check(started.getInt(manager) == 0) { "Compose desktop's snapshot manager already runs on AWT's thread" }
    started.setInt(manager, 1)
    Snapshot.registerGlobalWriteObserver {
        if (applyPosted.compareAndSet(false, true)) {
            Handler(Looper.getMainLooper()).post { applyPosted.set(false); Snapshot.sendApplyNotifications() }
        }
    }
    applyOnMain = true
}
