/*
 * Holds the task and sharing actions shared by several screens. Task changes are written to
 * LocalStore first. The reminder alarm is then cancelled or rescheduled through ReminderScheduler,
 * but only when AppState has an app context. Every task change ends with sync.requestSync(). The
 * share functions call Api instead, and each one resets the busy flag in a finally block, so that
 * flag is cleared on success and on failure.
 */
package de.jw69.todo

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Aufgaben- und Freigabe-Aktionen, die die Bausteine der Aufgaben-, Anstehend- und Suchansicht
// gemeinsam nutzen.

/** Erledigt/offen setzen; erledigt hebt die Erinnerung auf, wieder offen plant sie neu. */
internal fun toggleDone(store: LocalStore, sync: SyncManager, task: Task, done: Boolean = true) {
    store.patchTaskLocal(task.cid, done = done)
    // On reopen, the task is read back from the store after the patch, so the scheduler gets the
    // stored row and not the caller's copy.
    if (done) AppState.appContext()?.let { ReminderScheduler.cancel(it, task.cid) }
    else AppState.appContext()?.let { store.taskByCid(task.cid)?.let { t -> ReminderScheduler.schedule(it, t) } }
    sync.requestSync()
}

internal fun deleteTask(store: LocalStore, sync: SyncManager, task: Task) {
    // The local delete comes before the alarm is cancelled. If there is no app context, the alarm
    // is left as it is.
    store.deleteTaskLocal(task.cid)
    AppState.appContext()?.let { ReminderScheduler.cancel(it, task.cid) }
    sync.requestSync()
}

/**
 * Order of a list's tasks: open before done; in manual order by orderHint, otherwise by due date
 * (undated last, as "9999-12-31") and then orderHint.
 */
internal fun taskOrder(manual: Boolean): Comparator<Task> =
    if (manual) compareBy({ it.done }, { it.orderHint })
    else compareBy({ it.done }, { it.dueDate ?: "9999-12-31" }, { it.orderHint })

internal fun setDetailTask(detailTask: MutableState<Task?>, task: Task) {
    detailTask.value = task
}

internal fun currentDragTaskCid(dragTaskCid: MutableState<String?>): String? = dragTaskCid.value

/** Ende (oder Abbruch) eines Zieh-Vorgangs: die erreichte Reihenfolge speichern, erledigte dahinter. */
internal fun commitTaskOrder(
    sync: SyncManager,
    taskOrderOverride: MutableState<List<Task>?>,
    tasks: List<Task>,
    store: LocalStore,
    dragTaskCid: MutableState<String?>,
    dragDelta: MutableFloatState,
) {
    // The override holds only open tasks, in their dragged order, and done tasks are appended in
    // their list order. For example, override [B, A] with tasks [A, B, C(done)] stores [B, A, C].
    // With no override, nothing is stored, but the drag state is still reset and a sync is
    // requested.
    taskOrderOverride.value?.let { order ->
        store.reorderTasksLocal(order.map { it.cid } + tasks.filter { it.done }.map { it.cid })
    }
    // Clearing all three values lets the next drag start from the store's order with no offset.
    taskOrderOverride.value = null
    dragTaskCid.value = null
    dragDelta.floatValue = 0f
    sync.requestSync()
}

/** Schnelleingabe: leere Titel und Nur-Lese-Listen werden ignoriert. */
internal fun addTask(
    viewer: Boolean,
    store: LocalStore,
    list: TaskList,
    sync: SyncManager,
    newTitle: MutableState<String>,
    newDue: MutableState<String?>,
    newReminder: MutableState<String?>,
) {
    // A title of only spaces trims to empty and is ignored.
    val title = newTitle.value.trim()
    if (title.isEmpty() || viewer) return
    // The title is cleared only after both checks, so a rejected entry keeps its text. The due
    // date and reminder are not cleared.
    newTitle.value = ""
    val rem = newReminder.value
    val cid = store.createTaskLocal(list.cid, title, newDue.value, rem)
    // The reminder is scheduled from the stored row, looked up by the cid that createTaskLocal
    // returned.
    if (rem != null) AppState.appContext()?.let { store.taskByCid(cid)?.let { t -> ReminderScheduler.schedule(it, t) } }
    sync.requestSync()
}

/**
 * Only the text part of dueLabel's pair is used, with the task treated as not done.
 */
internal fun Context.formatLocalDate(iso: String): String = dueLabel(this, iso, false).first

/**
 * If doneAtLabel returns null, the raw ISO string is shown.
 */
internal fun formatDateTime(iso: String): String = doneAtLabel(iso) ?: iso

@Composable
internal fun dueChipLabel(task: Task, due: MutableState<String?>): String =
    due.value?.let { stringResource(R.string.detail_due_with, dueLabel(LocalContext.current, it, task.done).first) }
        ?: stringResource(R.string.date_without)

@Composable
internal fun reminderChipLabel(reminder: MutableState<String?>): String =
    reminderLabel(LocalContext.current, reminder.value)?.let { stringResource(R.string.detail_reminder_with, it) }
        ?: stringResource(R.string.detail_set_reminder)

/** Der Code eines Freigabe-Links ist das letzte Pfadstück seiner URL. */
internal val ShareLinkResult.code: String?
    get() = url?.substringAfterLast('/')

internal fun sendLink(context: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, url)
    // Wrapping the intent in a chooser makes the user pick the receiving app.
    context.startActivity(Intent.createChooser(send, context.getString(R.string.share_link_chooser)))
}

/**
 * Link erzeugen (oder mit [rotate] ersetzen). Liefert der Server einen schon bestehenden Link
 * ohne URL, wird nur dessen Ablauf gezeigt.
 */
internal fun createLink(
    synced: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: Api,
    list: TaskList,
    onMessage: (String) -> Unit,
    context: Context,
    linkEditor: MutableState<Boolean>,
    linkExpiry: MutableState<String?>,
    linkUrl: MutableState<String?>,
    existingExpiry: MutableState<String?>,
    rotate: Boolean,
) {
    // Returning early prevents parallel requests while one is running and skips lists not yet
    // synced to the server.
    if (busy.value || !synced) return
    busy.value = true
    scope.launch {
        try {
            val r = api.createShareLink(list.id, if (linkEditor.value) "editor" else "viewer", rotate)
            // A returned URL replaces the shown link and clears existingExpiry. Without a URL,
            // only existingExpiry changes.
            if (r.url != null) {
                linkUrl.value = r.url
                linkExpiry.value = r.link.expiresAt
                existingExpiry.value = null
            } else {
                existingExpiry.value = r.link.expiresAt
            }
        } catch (e: Exception) {
            // Any exception becomes one generic message.
            onMessage(context.getString(R.string.share_link_failed))
        } finally {
            busy.value = false
        }
    }
}

internal suspend fun Api.removeShare(
    list: TaskList,
    pair: Pair<String, String>,
    onMessage: (String) -> Unit,
    context: Context,
    shares: MutableState<List<Share>?>,
    busy: MutableState<Boolean>,
) {
    try {
        removeShare(list.id, pair.first)
        // After the removal, the share list is reloaded from the server rather than edited
        // locally.
        shares.value = getShares(list.id)
    } catch (e: Exception) {
        onMessage(context.getString(R.string.share_remove_failed))
    } finally {
        busy.value = false
    }
}

/** Wechselt die Berechtigung eines Teilhabers zwischen Ansehen und Bearbeiten. */
internal suspend fun Api.updatePermission(
    list: TaskList,
    userId: String,
    share: Share,
    onMessage: (String) -> Unit,
    context: Context,
    shares: MutableState<List<Share>?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only "editor" becomes "viewer"; any other value becomes "editor".
        patchShare(list.id, userId, if (share.permission == "editor") "viewer" else "editor")
        shares.value = getShares(list.id)
    } catch (e: ApiException) {
        onMessage(errText(context, e.code, e.message))
    } finally {
        busy.value = false
    }
}
