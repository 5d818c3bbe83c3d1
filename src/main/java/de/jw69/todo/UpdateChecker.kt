/*
 * Checks the server's version.json at most once a day, or at once when forced, and announces a
 * higher version code than the installed build only once. schedule runs maybeCheck on a worker
 * thread. maybeCheck gates on the stored last-check time, calls fetch, compares the version codes,
 * calls notify and then records the announced code. The check time and the notified code share the
 * Api.PREFS preferences. Tapping the notification opens the APK link in a browser, and a toast
 * stands in when notifications are off or not permitted.
 */
package de.jw69.todo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Sideload-Updates: prueft version.json vom Server gegen die eigene
 * Versionsnummer, hoechstens einmal pro Tag. Neue Version -> Notification,
 * APK-Download passiert erst nach Antippen im Browser (kein Auto-Install).
 * Zeigt nur jede Version einmal (notified-Code im Prefs).
 */
object UpdateChecker {
    private const val PREF_LAST_CHECK = "update.lastCheckMs"
    private const val PREF_NOTIFIED = "update.notifiedCode"
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000
    private const val CHANNEL_ID = "updates"
    /**
     * Also used as the PendingIntent request code, so a later update replaces the earlier
     * notification and its intent.
     */
    private const val NOTIFY_ID = 4711

    /** Im Hintergrund pruefen, hoechstens einmal pro Tag. */
    fun schedule(context: Context) {
        val app = context.applicationContext
        // Network access needs a non-main thread, and runCatching drops any failure silently.
        Thread({ runCatching { maybeCheck(app) } }, "update-check").start()
    }

    /**
     * Prueft – bei force sofort, sonst hoechstens einmal pro Tag. Liefert true,
     * wenn eine neue Version (noch nicht gemeldet) vorliegt.
     */
    fun maybeCheck(context: Context, force: Boolean = false): Boolean {
        val prefs = context.getSharedPreferences(Api.PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // With the default 0L the first call always checks. A call 23 hours after the last check
        // returns false unless force is set.
        if (!force && now - prefs.getLong(PREF_LAST_CHECK, 0L) < DAY_MS) return false
        // Stored before the fetch, so a failed or unreachable server still uses up the day's
        // check.
        prefs.edit().putLong(PREF_LAST_CHECK, now).apply()

        val info = fetch(context) ?: return false
        if (info.versionCode <= BuildConfig.VERSION_CODE) return false
        // The code is saved only after notify, so each version is reported once, and -1 means none
        // yet.
        if (prefs.getInt(PREF_NOTIFIED, -1) == info.versionCode) return false
        notify(context, info)
        prefs.edit().putInt(PREF_NOTIFIED, info.versionCode).apply()
        return true
    }

    private fun fetch(context: Context): Remote? = try {
        val prefs = context.getSharedPreferences(Api.PREFS, Context.MODE_PRIVATE)
        val server = (prefs.getString("serverUrl", Api.DEFAULT_SERVER)
            ?: Api.DEFAULT_SERVER).trimEnd('/').removeSuffix("/api/v1")
        val conn = (URL("$server/version.json").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        // A non-2xx status yields null, and a missing apkUrl or versionCode, a parse error or an
        // I/O error also ends as null via the catch.
        if (conn.responseCode !in 200..299) null
        else {
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val apkUrl = json.getString("apkUrl")
            // The URL goes into an ACTION_VIEW intent, so only http or https with a host is
            // accepted.
            if (!isWebUrl(apkUrl)) null
            else Remote(
                versionCode = json.getInt("versionCode"),
                versionName = json.optString("versionName", "?"),
                apkUrl = apkUrl,
                notes = json.optString("notes", ""),
            )
        }
    } catch (e: Exception) { null }

    private fun isWebUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase() ?: return false
        return (scheme == "https" || scheme == "http") && !uri.host.isNullOrEmpty()
    }

    private fun notify(context: Context, info: Remote) {
        val nm = NotificationManagerCompat.from(context)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_update_channel),
                NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(context, NOTIFY_ID,
            Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(R.string.update_title, info.versionName))
            .setContentText(info.notes.ifBlank { context.getString(R.string.update_text) })
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Disabled notifications or a SecurityException both fall through to the toast.
        try {
            if (nm.areNotificationsEnabled()) {
                nm.notify(NOTIFY_ID, notification)
                return
            }
        } catch (ex: SecurityException) { /* kein POST_NOTIFICATIONS */ }
        // Fallback, wenn Notifications blockiert sind: nicht blockierend melden.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context,
                context.getString(R.string.update_toast, info.versionName, info.apkUrl),
                Toast.LENGTH_LONG).show()
        }
    }

    data class Remote(val versionCode: Int, val versionName: String, val apkUrl: String, val notes: String)
}
