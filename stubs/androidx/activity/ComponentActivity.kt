// Stands in for androidx.activity.ComponentActivity (androidx.activity:activity): an Activity that
// hands out activity-result launchers, sends back presses to the innermost enabled BackHandler and
// keeps the offscreen Compose scene that setContent composed into.
@file:OptIn(InternalComposeUiApi::class)

package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.scene.ComposeScene

open class ComponentActivity : Activity() {

    /** The scene setContent composed into; null before setContent and after onDestroy. */
    var composeScene: ComposeScene? = null
        internal set

    /** The scene's roots: the content first, then each open dialog, sheet or popup. */
    val composeRoots = mutableListOf<RootForTest>()

    /** Permission callbacks; the request code is the index. */
    private val permissionCallbacks = mutableListOf<(Boolean) -> Unit>()

    /** Registered BackHandlers, oldest first. */
    private val backCallbacks = mutableListOf<BackCallback>()

    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestPermission,
        callback: (Boolean) -> Unit,
    ): ActivityResultLauncher<String> {
        val requestCode = permissionCallbacks.size
        permissionCallbacks += callback
        return object : ActivityResultLauncher<String>() {
            override fun launch(input: String) = requestPermissions(arrayOf(input), requestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = permissionCallbacks.getOrNull(requestCode)
            ?: return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        callback(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    internal fun addBackCallback(callback: BackCallback) { backCallbacks += callback }

    internal fun removeBackCallback(callback: BackCallback) { backCallbacks -= callback }

    /** The handler added last that is enabled gets the press; with none the activity finishes. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        composeScene?.close()
        composeScene = null
    }
}

/** One BackHandler's state, kept current by the composable. */
internal class BackCallback(var enabled: Boolean, var onBack: () -> Unit)
