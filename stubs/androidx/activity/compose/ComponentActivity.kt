// Stands in for androidx.activity.compose.setContent (androidx.activity:activity-compose): composes
// into an offscreen Compose scene (Compose desktop) sized from the display metrics instead of a
// ComposeView in the window.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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

/**
 * The scene is built as ImageComposeScene builds its own (a focused window, dialogs and popups as
 * layers of the same scene), but it also reports its roots, the content's and each layer's, to the
 * activity (composeRoots); ImageComposeScene.roots is no longer implemented in Compose 1.7.
 * Recomposition and effects run on the main looper (Dispatchers.Main); a frame is drawn when the
 * scene is rendered. The activity keeps the scene (composeScene) and closes it in onDestroy.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeScene?.close()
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
