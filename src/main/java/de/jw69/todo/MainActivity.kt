package de.jw69.todo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {

    // Gewaehlte Sprache per LangPrefs.wrap auf den Context der Activity anwenden.
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so the activity's resources are resolved through
        // the context returned by LangPrefs.wrap.
        super.attachBaseContext(LangPrefs.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come first because askNotificationPermissionOnce reads AppState.prefs and the
        // composables collect AppState flows.
        AppState.init(this)
        askNotificationPermissionOnce()
        UpdateChecker.schedule(this)      // Hintergrundcheck fuer neue Versionen
        enableEdgeToEdge()                // zeichnet hinter Notch/Gesten-Leiste
        setContent { AppRoot() }
    }

    // Android >= 13: Benachrichtigungen muessen erteilt werden.
    // Einmal pro Installation fragen (Flag "notifAsked").
    private fun askNotificationPermissionOnce() {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val asked = AppState.prefs.getBoolean("notifAsked", false)
        if (!granted && !asked) {
            // The flag is saved before launching the request, so a dismissed prompt or a recreated
            // activity does not trigger a second request.
            AppState.prefs.edit().putBoolean("notifAsked", true).apply()
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * The launcher is created in a property initializer, so it is registered during construction,
     * before the activity is started, as registerForActivityResult requires.
     */
    private val notifPermLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* Ergebnis ist egal */ }
}

@Composable
fun AppRoot() {
    val session by AppState.session.collectAsState()
    val bootstrapping by AppState.bootstrapping.collectAsState()
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(
            primary = Color(0xFF8ABCF4), secondary = Color(0xFF7AC0A8)
        ) else lightColorScheme(
            primary = Color(0xFF0F6CBD), secondary = Color(0xFF107C10)
        )
    ) {
        // The order matters: an existing session shows the app even while bootstrapping is still
        // true.
        when {
            session != null -> TodoApp()
            bootstrapping -> Surface(Modifier.fillMaxSize(), content = { CircularProgressIndicator() })
            else -> AuthScreen()
        }
    }
}

@Composable
private fun TodoApp() {
    val session by AppState.session.collectAsState()
    // Without a signed-in user the composable emits nothing and returns early.
    val userId = session?.user?.id ?: return
    val changes by AppState.store.changes.collectAsState()

    // The list chosen last; restored on open. Reset when the signed-in user changes.
    var selectedCid by remember(userId) { mutableStateOf(AppState.resolveLastList(userId)) }
    val detailListState = rememberLazyListState()
    // Resolve the open list by cid; re-resolved on any store change.
    val selected = remember(changes, selectedCid) {
        // The marker strings never resolve to a list; a cid missing from the store also gives
        // null, which falls back to ListsScreen.
        if (selectedCid == "__upcoming__" || selectedCid == "__search__") null
        else selectedCid?.let { AppState.store.listByCid(it) }
    }

    fun chooseList(list: TaskList) { selectedCid = list.cid; AppState.setLastList(userId, list.cid) }
    fun chooseUpcoming() { selectedCid = "__upcoming__"; AppState.setLastList(userId, "__upcoming__") }

    when {
        selectedCid == "__upcoming__" ->
            UpcomingScreen(onBack = { selectedCid = null })

        // Search is not saved with setLastList, so on reopen only a list or Upcoming can be
        // restored.
        selectedCid == "__search__" ->
            SearchScreen(onBack = { selectedCid = null })

        // detailListState is remembered here, outside ListsScreen, so its scroll position survives
        // opening a list and coming back.
        selected == null ->
            ListsScreen(
                state = detailListState,
                onSelect = ::chooseList,
                onSelectUpcoming = ::chooseUpcoming,
                onSelectSearch = { selectedCid = "__search__" },
            )

        else -> {
            TasksScreen(
                list = selected,
                onBack = { selectedCid = null },
                onRenamed = { },
            )
        }
    }
}
