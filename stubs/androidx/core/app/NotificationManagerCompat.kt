// Stands in for androidx.core.app.NotificationManagerCompat (androidx.core:core), over the
// framework's NotificationManager.
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(context: Context) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    /**
     * Needs API 24 here; androidx also answers on older releases.
     */
    fun areNotificationsEnabled(): Boolean = manager.areNotificationsEnabled()

    fun notify(id: Int, notification: Notification) = manager.notify(id, notification)

    companion object {
        @JvmStatic
        fun from(context: Context): NotificationManagerCompat = NotificationManagerCompat(context)
    }
}
