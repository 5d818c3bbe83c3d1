package de.jw69.todo

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.Instant

/**
 * Plant gerätelokale Erinnerungen. Die ID ist die clientId (cid) der Aufgabe.
 */
object ReminderScheduler {
    const val CHANNEL_ID = "erinnerungen"
    const val EXTRA_CID = "de.jw69.todo.cid"

    /**
     * Runs before every notification. Creating an existing channel again is harmless.
     */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notif_reminder_channel),
                NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Only accepts an ISO-8601 instant in UTC with a trailing Z. Anything else gives null.
     */
    fun epochMs(iso: String?): Long? =
        iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /**
     * Clears the sign bit so the code is never negative. Different cids can share a code.
     */
    private fun requestCode(cid: String): Int = cid.hashCode() and Int.MAX_VALUE

    // Öffentlicher Zugang zum requestCode, z. B. als Notification-ID
    fun requestCodeOf(cid: String): Int = requestCode(cid)

    private fun alarmIntent(context: Context, cid: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction(ReminderReceiver.ACTION_FIRE)
            .setData(Uri.parse("reminder:$cid"))   // eindeutig je Aufgabe
            .putExtra(EXTRA_CID, cid)
        return PendingIntent.getBroadcast(
            context, requestCode(cid), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Plant (oder entfernt) den Alarm für eine Aufgabe. true = Alarm aktiv. */
    fun schedule(context: Context, task: Task): Boolean {
        // The old alarm is always cancelled first, so a cleared, past or done reminder leaves none
        // behind.
        cancel(context, task.cid)
        val t = epochMs(task.reminderAt) ?: return false
        if (task.done || t <= System.currentTimeMillis()) return false
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // setAndAllowWhileIdle: inexakt, kommt ohne SCHEDULE_EXACT_ALARM aus
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, alarmIntent(context, task.cid))
        return true
    }

    fun cancel(context: Context, cid: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Finds the alarm through an equal PendingIntent built from the same cid.
        am.cancel(alarmIntent(context, cid))
    }

    /** Liest alle ausstehenden Erinnerungen aus dem lokalen Store. Künftige werden
     *  geplant, bereits verpasste sofort angezeigt. */
    fun rescheduleAll(context: Context, store: LocalStore) {
        val now = System.currentTimeMillis()
        store.pendingReminders().forEach { task ->
            val t = epochMs(task.reminderAt) ?: return@forEach
            // schedule checks done again, while missed reminders are shown as they are.
            if (t > now) schedule(context, task)
            else ReminderReceiver.notify(context, task)   // verpasst → sofort lokal zeigen
        }
    }

    /** Zeigt die Erinnerung für eine Aufgabe. */
    fun notifyTask(context: Context, task: Task) = ReminderReceiver.notify(context, task)
}
