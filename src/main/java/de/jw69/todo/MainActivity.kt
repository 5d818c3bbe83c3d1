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

class MainActivity : ComponentActivity() {

    // Gewaehlte Sprache per LangPrefs.wrap auf den Context der Activity anwenden.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LangPrefs.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppState.init has to run first, because askNotificationPermissionOnce reads
        // AppState.prefs.
        AppState.init(this)
        askNotificationPermissionOnce()
        UpdateChecker.schedule(this)      // Hintergrundcheck fuer neue Versionen
        enableEdgeToEdge()                // zeichnet hinter Notch/Gesten-Leiste
        setContent { TodoApp() }
    }

    // Android >= 13: Benachrichtigungen muessen erteilt werden.
    // Einmal pro Installation fragen (Flag "notifAsked").
    private fun askNotificationPermissionOnce() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 on; below that there is
        // nothing to request.
        if (Build.VERSION.SDK_INT < 33) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val asked = AppState.prefs.getBoolean("notifAsked", false)
        if (!granted && !asked) {
            // The flag is stored before the request, so a denied or dismissed prompt is never
            // shown again.
            AppState.prefs.edit().putBoolean("notifAsked", true).apply()
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Registered during construction, because registerForActivityResult must be called before the
     * activity is started.
     */
    private val notifPermLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* Ergebnis ist egal */ }
}
