/*
 * Renders the task detail form as a scrollable column whose fields read and write MutableState
 * holders passed into the class, so every edit lands directly in state the caller owns. The date
 * and reminder chips only set the picking, pickingReminderDate and reminderDateMs holders, which
 * are written here but never read here. Saving goes through one fixed order: write the trimmed
 * values to the local store, then cancel or re-arm the system alarm from the stored task, then
 * request a sync, and only then call onSaved. A viewer flag disables editing throughout and swaps
 * the action buttons for a read-only note.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneOffset

// Composable content for the task detail sheet. Sheet shows: title
// (editable for owners, read-only for shared viewers), notes textarea,
// due-date chip, reminder chip, save / delete / close buttons. Save
// triggers a local patchTaskLocal, re-arms or cancels the reminder,
// requests a background sync and then calls onSaved.
class TaskDetailSheetContent(
    private val viewer: Boolean,
    private val task: Task,
    private val title: MutableState<String>,
    private val notes: MutableState<String>,
    private val picking: MutableState<Boolean>,
    private val due: MutableState<String?>,
    private val reminder: MutableState<String?>,
    private val reminderDateMs: MutableState<Long?>,
    private val pickingReminderDate: MutableState<Boolean>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
    private val askDelete: MutableState<Boolean>,
) {
/**
 * Builds the whole sheet on each recomposition from the current holder values; being an extension
 * on ColumnScope, it can only be called inside a Column.
 */
@Composable
fun ColumnScope.Content() {
    // The outer column scrolls vertically so the action buttons stay reachable when the notes
    // field grows to its six-line limit.
    Column(
        Modifier.testTag("sheetScroll")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
    ) {
        // Header: checkbox indicating done state + a title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Passing null as onCheckedChange makes the checkbox a display of task.done only; the
            // done state cannot be toggled from this sheet.
            Checkbox(checked = task.done, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(R.string.detail_task),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Disabled for viewers, but it still shows title.value so they can read it.
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it },
            label = { Text(stringResource(R.string.detail_title)) },
            singleLine = true,
            enabled = !viewer,
            modifier = Modifier.fillMaxWidth().testTag("taskTitle"),
        )
        Spacer(Modifier.height(10.dp))
        // Grows from two to six visible lines and then scrolls inside the field.
        OutlinedTextField(
            value = notes.value,
            onValueChange = { notes.value = it },
            label = { Text(stringResource(R.string.detail_notes)) },
            minLines = 2,
            maxLines = 6,
            enabled = !viewer,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        // The completion line appears only when the task is done and doneAtLabel yields a label;
        // the spacer sits inside that check so no extra gap shows when the line is absent.
        if (task.done) {
            val doneLabel = doneAtLabel(task.doneAt)
            if (doneLabel != null) {
                Text(
                    stringResource(R.string.detail_done_at, doneLabel),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("doneAtLabel"),
                )
                Spacer(Modifier.height(12.dp))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Viewers can still see the chip and its label, but their taps are ignored;
            // dueChipLabel receives both the task and the edited due value.
            AssistChip(
                onClick = { if (!viewer) picking.value = true },
                label = { Text(dueChipLabel(task = task, due = due)) },
                leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
            )
            // Clearing only sets due to null; the store sees the removal at save time as clearDue
            // when the task had a date.
            if (due.value != null && !viewer) {
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { due.value = null }) { Text(stringResource(R.string.detail_clear_date)) }
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same viewer gating as the due chip; the label reflects the edited reminder holder
            // rather than task.reminderAt.
            AssistChip(
                onClick = {
                    if (!viewer) {
                        // Default the picker to the existing reminder
                        // moment if there is one, else the due date's
                        // 00:00 UTC, else today's 00:00 UTC.
                        val seed = ReminderScheduler
                            .epochMs(reminder.value)
                            ?: due.value?.let { isoToUtcMillis(it) }
                            ?: LocalDate.now()
                                .atStartOfDay(ZoneOffset.UTC)
                                .toInstant()
                                .toEpochMilli()
                        // The seed is stored before the flag is raised, so anything reacting to
                        // pickingReminderDate already finds reminderDateMs filled.
                        reminderDateMs.value = seed
                        pickingReminderDate.value = true
                    }
                },
                label = { Text(reminderChipLabel(reminder)) },
                modifier = Modifier.testTag("reminderChip"),
                leadingIcon = { Icon(Icons.Filled.Notifications, contentDescription = null) },
            )
            // Clearing only nulls the holder; the alarm is cancelled later, on save, when the task
            // had a reminder.
            if (reminder.value != null && !viewer) {
                Spacer(Modifier.width(8.dp))
                TextButton(
                    onClick = { reminder.value = null },
                    modifier = Modifier.testTag("clearReminder"),
                ) { Text(stringResource(R.string.detail_clear_reminder)) }
            }
        }

        Spacer(Modifier.height(16.dp))
        if (!viewer) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A blank or whitespace-only title returns early without saving or closing. Each
                // optional field is sent only when it differs from the task: with an unchanged due
                // date, dueDate is null and clearDue is false, so nothing about the date changes.
                // If the user cleared it, dueDate is null and clearDue is true. Empty trimmed
                // notes become null with clearNotes true.
                Button(
                    onClick = {
                        if (title.value.trim().isEmpty()) return@Button
                        val newTitle = title.value.trim()
                        val newNotes = notes.value.trim()
                        AppState.store.patchTaskLocal(
                            task.cid,
                            title = newTitle,
                            notes = newNotes.ifEmpty { null },
                            clearNotes = newNotes.isEmpty(),
                            dueDate = if (due.value != task.dueDate) due.value else null,
                            clearDue = (due.value == null && task.dueDate != null),
                            reminderAt = if (reminder.value != task.reminderAt) reminder.value else null,
                            clearReminder = (reminder.value == null && task.reminderAt != null),
                        )
                        // Re-arm (or cancel) the system alarm so changes to
                        // the reminder take effect immediately.
                        AppState.appContext()?.let { ctx ->
                            when {
                                // Removing an existing reminder cancels its alarm, a new or
                                // changed reminder schedules one, and an unchanged reminder
                                // matches neither branch. When appContext() is null neither
                                // happens, yet the store write and sync still go ahead.
                                reminder.value == null && task.reminderAt != null ->
                                    ReminderScheduler.cancel(ctx, task.cid)
                                reminder.value != null && reminder.value != task.reminderAt -> {
                                    // The task is re-read from the store after patchTaskLocal, so
                                    // the alarm is scheduled from the just-saved reminder rather
                                    // than the stale task passed in.
                                    AppState.store.taskByCid(task.cid)?.let { t ->
                                        ReminderScheduler.schedule(ctx, t)
                                    }
                                }
                            }
                        }
                        AppState.sync.requestSync()
                        onSaved()
                    },
                    modifier = Modifier.testTag("saveTask"),
                ) { Text(stringResource(R.string.detail_save)) }
                // Only raises askDelete; no deletion happens in this code.
                TextButton(
                    onClick = { askDelete.value = true },
                    modifier = Modifier.testTag("askDeleteTask"),
                ) { Text(stringResource(R.string.detail_delete), color = MaterialTheme.colorScheme.error) }
                // Closes through onDismiss without calling patchTaskLocal, so edits held in the
                // state holders are not written to the store by this button.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.detail_done)) }
            }
        } else {
            // Viewers get only the read-only note and a close button, so no path in their branch
            // reaches patchTaskLocal or the alarm code.
            Row(verticalAlignment = Alignment.Top) {
                // Read-only viewers don't get an editor save button.
                Text(
                    stringResource(R.string.detail_readonly),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.detail_done)) }
            }
        }
    }
}
}
