/*
 * Handles the reminder alarm broadcast and device boot. A fired alarm carries the task cid, and a
 * notification is posted only if the local store still has that task and it is not done. After
 * boot, all reminders are rescheduled, but only when a session exists. The notification id comes
 * from the cid, so a repeated reminder for the same task replaces the earlier one.
 */
package de.jw69.todo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_FIRE -> {
                // AppState is set up before the store is read.
                AppState.init(context)
                val cid = intent.getStringExtra(ReminderScheduler.EXTRA_CID) ?: return
                // Store failures are swallowed, so a failed lookup drops the reminder without
                // notice.
                runCatching {
                    val task = AppState.store.taskByCid(cid)
                    if (task != null && !task.done) notify(context, task)
                }
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                // Gerät neu gestartet → verlorene Alarme wiederherstellen
                AppState.init(context)
                if (AppState.api.hasSession()) runCatching { ReminderScheduler.rescheduleAll(context, AppState.store) }
            }
        }
    }

    companion object {
        const val ACTION_FIRE = "de.jw69.todo.action.REMINDER_FIRE"

        fun notify(context: Context, task: Task) {
            ReminderScheduler.ensureChannel(context)
            // Fixed request code 900000: all reminders share one PendingIntent, which is updated
            // in place and opens MainActivity with no task data.
            val open = PendingIntent.getActivity(
                context, 900000,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // A missing or unparsable reminderAt leaves rel null, so the generic reminder text is
            // shown instead.
            val whenMs = ReminderScheduler.epochMs(task.reminderAt)
            val rel = whenMs?.let {
                DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
            }
            val notif = NotificationCompat.Builder(context, ReminderScheduler.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.notif_reminder_title, task.title))
                .setContentText(rel ?: context.getString(R.string.task_reminder))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
            try {
                // hashCode is masked non-negative, for example -5 becomes 2147483643. Without
                // notification permission, nothing is shown.
                NotificationManagerCompat.from(context).notify(ReminderScheduler.requestCodeOf(task.cid), notif)
            } catch (_: SecurityException) { /* POST_NOTIFICATIONS nicht erteilt */ }
        }
    }
}
