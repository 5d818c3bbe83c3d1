/*
 * Checks reminder alarms and their notifications, the update notice and the notification
 * permission, reading Robolectric's shadow AlarmManager and NotificationManager. Tasks with
 * reminders are written directly into AppState's store. ReminderScheduler and ReminderReceiver are
 * called directly, and firing an alarm means handing the receiver that alarm's saved intent. The
 * update tests call UpdateChecker against the stub's announced latest version.
 */
package de.jw69.todo

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.TodoServer
import java.time.Instant

/** Reminders, the update notice and the notification permission. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val server = TodoServer().start()
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("session", 0)
    private val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * Writes the stub server's address into the app's session preferences before each test.
     */
    init { prefs.edit().putString("serverUrl", server.baseUrl).commit() }

    @After fun stop() {
        AppDriver.end()
        server.stop()
    }

    /**
     * Creates a list and a task whose reminder is an ISO instant, optionally marks the task done,
     * and returns it as stored.
     */
    private fun task(title: String, reminderAt: Instant, done: Boolean = false): Task {
        AppState.init(ctx)
        val store = AppState.store
        val cid = store.createTaskLocal(store.createListLocal("Haus", null, "me"), title, null, reminderAt.toString())
        if (done) store.patchTaskLocal(cid, done = true)
        return store.taskByCid(cid)!!
    }

    @Test fun aReminderSchedulesAnAlarmWhoseFiringShowsTheTaskAndOpensTheApp() {
        val at = Instant.now().plusSeconds(3600)
        val task = task("Blumen gießen", at)
        assertTrue(ReminderScheduler.schedule(ctx, task))
        val alarm = alarms.scheduledAlarms.single()
        // The alarm is set for exactly the reminder instant.
        assertEquals(at.toEpochMilli(), alarm.triggerAtMs)

        ReminderReceiver().onReceive(ctx, shadowOf(alarm.operation).savedIntent)
        val shown = notifications.allNotifications.single()
        assertTrue(shown.extras.getString("android.title")!!.contains("Blumen gießen"))
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        ReminderScheduler.cancel(ctx, task.cid)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // A done task gets no alarm, and schedule reports false.
        assertFalse(ReminderScheduler.schedule(ctx, task.copy(done = true)))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun rescheduleShowsMissedRemindersAtOnceAndSchedulesFutureOnes() {
        // A missed reminder is shown at once, a future one gets an alarm, and a done one gets
        // neither.
        task("Verpasst", Instant.now().minusSeconds(60))
        task("Später", Instant.now().plusSeconds(600))
        task("Erledigt", Instant.now().minusSeconds(60), done = true)
        ReminderScheduler.rescheduleAll(ctx, AppState.store)
        assertTrue(notifications.allNotifications.single().extras.getString("android.title")!!.contains("Verpasst"))
        assertEquals(1, alarms.scheduledAlarms.size)
        // Text that cannot be parsed gives no time.
        assertNull(ReminderScheduler.epochMs("morgen früh"))
    }

    @Test fun bootRestoresAlarmsOnlyWhileASessionExists() {
        task("Nach dem Neustart", Instant.now().plusSeconds(600))
        // Without a saved session a boot schedules nothing; after saveSession, the same broadcast
        // restores the alarm.
        ReminderReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        AppState.api.saveSession(User("u1", "anna@example.org", "Anna"), "token", "refresh", "anna@example.org")
        ReminderReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test fun aNewerVersionIsAnnouncedOncePerVersionAndCheckedAtMostDaily() {
        server.setLatestVersion(23, "0.23")
        // Version 23 is not newer than the app, so nothing is announced. 24 is newer, but the
        // unforced call within the same day does not check.
        assertFalse(UpdateChecker.maybeCheck(ctx))
        server.setLatestVersion(24, "0.24")
        assertFalse(UpdateChecker.maybeCheck(ctx))
        assertTrue(UpdateChecker.maybeCheck(ctx, force = true))
        assertTrue(notifications.allNotifications.single().extras.getString("android.title")!!.contains("0.24"))
        // A version that was already announced is not announced again, even when forced.
        assertFalse(UpdateChecker.maybeCheck(ctx, force = true))

        // With notifications off, the new version still counts as announced but is shown as a
        // toast posted on the main looper, and the notification count stays at one.
        notifications.setNotificationsEnabled(false)
        server.setLatestVersion(25, "0.25")
        assertTrue(UpdateChecker.maybeCheck(ctx, force = true))
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("0.25"))
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test fun notificationPermissionIsAskedOncePerInstall() {
        // The first setup requests POST_NOTIFICATIONS; a second activity in the same install does
        // not ask again.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(first.get()).lastRequestedPermission?.requestedPermissions?.toList())
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(second.get()).lastRequestedPermission)
        second.pause().stop().destroy()
    }
}
