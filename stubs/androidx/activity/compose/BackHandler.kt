// Stands in for androidx.activity.compose.BackHandler (androidx.activity:activity-compose).
package androidx.activity.compose

import androidx.activity.BackCallback
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** While enabled and added last, back presses on the activity call [onBack]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember { BackCallback(enabled) { currentOnBack() } }
    SideEffect { callback.enabled = enabled }
    // Unlike the library's BackHandler, which registers with LocalOnBackPressedDispatcherOwner,
    // this stub casts LocalContext to ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    DisposableEffect(activity) {
        activity.addBackCallback(callback)
        onDispose { activity.removeBackCallback(callback) }
    }
}
