/*
 * Builds the task-list screen, the upcoming and search screens, and the share dialog, date pickers
 * and task detail sheet they use. Every screen reads its rows from AppState.store and re-reads
 * them whenever store.changes moves. Each user edit is written to the store first and then
 * followed by sync.requestSync. When an edit touches a task's done state, reminder or existence,
 * the matching ReminderScheduler alarm is cancelled or rescheduled alongside it. The date helpers
 * convert between the DatePicker's UTC-midnight millis, ISO calendar days and local reminder
 * times. Direct AppState.api calls happen only when leaving a list and inside the share dialog.
 */
package de.jw69.todo

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Builds the shared-preferences key, one per list cid, for the done section's collapsed flag.
 * TasksScreen reads this key on entry, and both setDoneCollapsed functions write it, so changing
 * the format would leave earlier saved flags unread.
 */
private fun doneCollapsedKey(listCid: String) = "doneCollapsed.$listCid"

// DatePickerState speaks UTC-midnight millis; the app date is a calendar day.
internal fun isoToUtcMillis(iso: String): Long =
    LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Inverse of isoToUtcMillis. The picker's millis are midnight UTC, so they must be read back in
 * UTC. Read in a zone behind UTC, they would fall on the previous evening and the date would shift
 * back by one day.
 */
private fun utcMillisToIso(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString()

/**
 * A picked date (UTC-midnight millis from the DatePicker) + a local clock
 * time -> timestamp text in the store's public format.
 */
private fun localDateTimeToIsoUtc(dateUtcMs: Long, hh: Int, mm: Int): String {
    // Only the calendar day is taken from the UTC-midnight millis; the clock time hh:mm is then
    // placed in the device zone. Example: day D with 9 and 0 in a UTC+2 zone becomes 07:00 UTC on
    // D.
    val date = Instant.ofEpochMilli(dateUtcMs).atZone(ZoneOffset.UTC).toLocalDate()
    // LocalDateTime.of throws for hh outside 0..23 or mm outside 0..59, which is why
    // ReminderTimeDialog checks both ranges first. A local time that falls in a daylight-saving
    // gap is moved later by atZone instead of failing.
    val instant = LocalDateTime.of(date.year, date.month, date.dayOfMonth, hh, mm)
        .atZone(ZoneId.systemDefault())
        .toInstant()
    // The text comes from the store's own public formatter, so a reminder written here has the
    // same shape as timestamps the store hands out.
    return LocalStore.TS_FMT_PUBLIC.format(instant)
}

/**
 * Returns null when ReminderScheduler.epochMs yields null for the input, so each caller shows its
 * own placeholder instead. The pattern comes from a string resource and is applied with the first
 * configured locale, so the layout and month names follow the app's translation. The instant
 * itself is shown in the device zone.
 */
fun reminderLabel(context: Context, iso: String?): String? {
    val ms = ReminderScheduler.epochMs(iso) ?: return null
    val r = context.resources
    val fmt = DateTimeFormatter.ofPattern(
        r.getString(R.string.rem_label_fmt),
        r.configuration.locales[0],
    )
    return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime().format(fmt)
}

/** Completion timestamp rendered as dd.MM.yyyy HH:mm in local time. */
fun doneAtLabel(iso: String?): String? {
    // Unlike reminderLabel, the pattern and locale here are fixed, so the output does not change
    // with the device language. The instant is still shown in the device zone, and a null from
    // epochMs gives a null label.
    val ms = ReminderScheduler.epochMs(iso) ?: return null
    val fmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.GERMANY)
    return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime().format(fmt)
}

/**
 * Screen for one list. All overlay flags and the add-task draft live in local Compose state. The
 * list row and its tasks are re-read from the store each time its change counter ticks, so every
 * local write shows up without an explicit refresh. Every write is followed by requestSync.
 * onRenamed receives the freshly read list after the edit dialog saves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(list: TaskList, onBack: () -> Unit, onRenamed: (TaskList) -> Unit) {
    val api = AppState.api
    val store = AppState.store
    val sync = AppState.sync
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    // Each of these flags opens one overlay: the menu, the list editor, a confirmation, the share
    // dialog or the due picker. The BackHandler below calls onBack only while all of them are
    // false, so back first goes to whichever overlay is open.
    val menuOpen = remember { mutableStateOf(false) }
    val editingList = remember { mutableStateOf(false) }
    val confirmClearDone = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }
    val sharing = remember { mutableStateOf(false) }
    // Keyed on list.cid, so opening another list loads that list's own saved flag instead of
    // keeping the previous one. With nothing saved, the section starts expanded.
    val doneCollapsed = remember(list.cid) {
            mutableStateOf(AppState.prefs.getBoolean(doneCollapsedKey(list.cid), false))
        }
    // Task whose detail sheet is shown; null means no sheet is open. It holds the row value
    // captured at tap time, not a live store row.
    val openTask = remember { mutableStateOf<Task?>(null) }
    // Draft for the bottom bar: title text, an ISO calendar day for the due date, and a reminder
    // timestamp. addTask clears only the title, so a chosen due date and reminder carry over to
    // the next task added.
    val newTitle = remember { mutableStateOf("") }
    val newDue = remember { mutableStateOf<String?>(null) }
    val pickingDue = remember { mutableStateOf(false) }
    val newRem = remember { mutableStateOf<String?>(null) }
    val lazyState = rememberLazyListState()
    // Reorder-drag state. dragId is the cid of the held row. dragDelta is the pixel offset not yet
    // turned into whole-row moves. dragCurrent is the working order of open tasks during a drag
    // and null otherwise.
    val dragId = remember { mutableStateOf<String?>(null) }
    val dragDelta = remember { mutableFloatStateOf(0f) }
    val dragCurrent = remember { mutableStateOf<List<Task>?>(null) }

    /* back closes the open task detail, dialogs and the menu first */
    BackHandler(
        openTask.value == null && !editingList.value && !confirmClearDone.value &&
            !confirmDelete.value && !confirmLeave.value && !sharing.value &&
            !pickingDue.value && !menuOpen.value,
    ) { onBack() }
    val me = api.user
    // Grants the list-level edit entry to the owner and also when the owner id is empty. The
    // inverse of this flag is what shows the Leave entry.
    val canEdit = list.ownerId == me?.id || list.ownerId == ""
    /* local data follows the store's change counter */
    val changes by store.changes.collectAsState()
    /* always read the current row — the passed `list` is the nav-time snapshot */
    val scopedList = remember(changes, list.cid) { store.listByCid(list.cid) ?: list }
    // Sorted in memory with taskOrder, using the sort mode of the freshly read list. A sort-mode
    // change therefore re-sorts on the next change tick.
    val tasks = remember(changes, list.cid) { store.tasksLocal(list.cid).sortedWith(taskOrder(scopedList.sortMode == "manual")) }
    val doneCount = tasks.count { it.done }
    // A server id is passed only when it differs from the cid; a list still known only by its cid
    // gets null. ShareDialog uses the same id-versus-cid test for canShare.
    val shares = remember(changes, scopedList.id) {
        store.sharesFor(scopedList.id.takeIf { it != scopedList.cid })
    }
    // Requests a sync when the screen opens and again whenever the list cid changes, so remote
    // edits arrive without pressing refresh.
    LaunchedEffect(list.cid) { sync.requestSync() }
    /* viewer-only shares block adding */
    val viewerOnly = shares.any { it.userId == me?.id && it.permission == "viewer" } &&
        !shares.any { it.userId == me?.id && it.permission == "editor" } && scopedList.ownerId != me?.id
    // parseColor throws on a string it does not recognise. That is caught and yields null, so the
    // title falls back to Color.Unspecified.
    val tint = scopedList.color?.let {
        try { Color(android.graphics.Color.parseColor(it)) } catch (e: Throwable) { null }
    }

    // Sets the in-memory flag first so the header arrow flips at once, then persists it in the
    // background with apply().
    fun setDoneCollapsed(value: Boolean) {
        doneCollapsed.value = value
        AppState.prefs.edit().putBoolean(doneCollapsedKey(list.cid), value).apply()
    }

    // Only asks for a sync; the rows change when the store's change counter moves afterwards.
    fun reload() {
        sync.requestSync()
    }

    fun toggleSortMode() {
        // Toggles between "manual" and "due". Any value other than "manual" counts as due order
        // here.
        val manual = scopedList.sortMode == "manual"
        if (!manual) {
            /* leaving due order: keep the current due order as the manual one */
            val ordered = tasks.sortedWith(compareBy<Task> { it.done }
                .thenBy { it.dueDate ?: "9999-12-31" }
                .thenBy { it.orderHint })
            // Saving the order shown now as the manual order keeps the rows from jumping when the
            // mode flips.
            store.reorderTasksLocal(ordered.map { it.cid })
        }
        // The mode is written after the reorder, and one requestSync follows both local edits.
        store.patchListLocal(list.cid, sortMode = if (manual) "due" else "manual")
        sync.requestSync()
    }

    // Called from both drag end and drag cancel, so a cancelled drag still keeps the order it
    // reached. The done cids are appended after the dragged open order, so done tasks stay behind
    // all open ones. The reset afterwards makes the list fall back to store order, and a sync is
    // requested even when no drag order existed.
    fun commitDrag() {
        val c = dragCurrent.value
        if (c != null) {
            val doneIds = tasks.filter { it.done }.map { it.cid }
            store.reorderTasksLocal(c.map { it.cid } + doneIds)
        }
        dragCurrent.value = null
        dragId.value = null
        dragDelta.floatValue = 0f
        sync.requestSync()
    }

    fun toggleDone(task: Task, done: Boolean) {
        // Patches first, then updates the alarm. When marking undone, the row is read again so
        // scheduling sees the patched task, not the stale value captured by the row.
        store.patchTaskLocal(task.cid, done = done)
        /* done/undone cancels/reschedules the system alarm */
        if (done) AppState.appContext()?.let { ReminderScheduler.cancel(it, task.cid) }
        else AppState.appContext()?.let { store.taskByCid(task.cid)?.let { t -> ReminderScheduler.schedule(it, t) } }
        sync.requestSync()
    }

    fun deleteTask(task: Task) {
        // Removes the task locally and cancels its alarm by cid; the row disappears on the next
        // change tick.
        store.deleteTaskLocal(task.cid)
        AppState.appContext()?.let { ReminderScheduler.cancel(it, task.cid) }
        sync.requestSync()
    }

    fun clearDoneTasks() {
        // deleteDoneTasksLocal returns the cids it removed, and each one's alarm is cancelled. If
        // appContext() is null, no alarms are touched.
        val cids = store.deleteDoneTasksLocal(list.cid)
        AppState.appContext()?.let { ctx -> for (cid in cids) ReminderScheduler.cancel(ctx, cid) }
        sync.requestSync()
    }

    fun addTask() {
        // Blank titles and viewer-only lists are ignored. In that case the typed text stays in the
        // field.
        val title = newTitle.value.trim()
        if (title.isEmpty() || viewerOnly) return
        newTitle.value = ""
        val due = newDue.value
        val rem = newRem.value
        // The returned cid is used to read the new row back, so the reminder is scheduled from the
        // stored task.
        val cid = store.createTaskLocal(list.cid, title, due, rem)
        /* a quick-set reminder schedules immediately */
        if (rem != null) AppState.appContext()?.let { store.taskByCid(cid)?.let { t -> ReminderScheduler.schedule(it, t) } }
        sync.requestSync()
    }

    /* one tap sets 09:00 local time on the due date (or tomorrow); a second tap clears */
    fun toggleQuickReminder() {
        // A second tap clears the draft reminder and stops there.
        if (newRem.value != null) { newRem.value = null; return }
        // Due text that does not parse falls back to tomorrow, just like a missing due date.
        val day = newDue.value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: LocalDate.now().plusDays(1)
        // The day passes through UTC-midnight millis because localDateTimeToIsoUtc reads the day
        // back in UTC. That round trip keeps the same calendar day in any zone, and 09:00 is then
        // local time.
        newRem.value = localDateTimeToIsoUtc(
            day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), 9, 0,
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        scopedList.name,
                        color = tint ?: Color.Unspecified,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { reload() }) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                    Box {
                        IconButton(onClick = { menuOpen.value = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.common_menu))
                        }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            // Only editors see the edit entry. It opens ListEditorDialog, whose
                            // delete callback leads on to the delete confirmation.
                            if (canEdit) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.task_edit_menu)) },
                                    onClick = { menuOpen.value = false; editingList.value = true },
                                )
                            }
                            // The label names the mode the tap switches to, not the current one.
                            if (!viewerOnly) {
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            stringResource(
                                                if (scopedList.sortMode == "manual") R.string.sort_by_due
                                                else R.string.sort_manual,
                                            ),
                                        )
                                    },
                                    onClick = { menuOpen.value = false; toggleSortMode() },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.share_menu)) },
                                onClick = { menuOpen.value = false; sharing.value = true },
                            )
                            // Offered only when at least one task is done and the user may write.
                            if (doneCount > 0 && !viewerOnly) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.clear_done_menu)) },
                                    onClick = { menuOpen.value = false; confirmClearDone.value = true },
                                )
                            }
                            // Everyone for whom canEdit is false gets Leave in place of editing.
                            if (!canEdit) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.list_leave_menu)) },
                                    onClick = { menuOpen.value = false; confirmLeave.value = true },
                                )
                            }
                        }
                    }
                },
            )
        },
        bottomBar = {
            Surface(tonalElevation = 3.dp) {
                // navigationBarsPadding and imePadding keep the input above the system bar and the
                // on-screen keyboard.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The keyboard's Done action calls addTask, the same as the plus button.
                        OutlinedTextField(
                            value = newTitle.value,
                            onValueChange = { newTitle.value = it },
                            enabled = !viewerOnly,
                            placeholder = { Text(stringResource(R.string.task_new_hint)) },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { addTask() }),
                            modifier = Modifier.weight(1f),
                        )
                        IconButton(onClick = { addTask() }, enabled = !viewerOnly) {
                            Icon(Icons.Default.Add, contentDescription = stringResource(R.string.task_add))
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Once a due date is chosen, the chip shows it as plain ISO day text.
                        AssistChip(
                            onClick = { pickingDue.value = true },
                            enabled = !viewerOnly,
                            label = { Text(newDue.value ?: stringResource(R.string.task_due_add)) },
                        )
                        // The label comes from reminderLabel, with the placeholder shown when
                        // there is no reminder or it does not parse.
                        AssistChip(
                            onClick = { toggleQuickReminder() },
                            enabled = !viewerOnly,
                            label = {
                                Text(
                                    newRem.value?.let { reminderLabel(context, it) }
                                        ?: stringResource(R.string.task_reminder_add),
                                )
                            },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { padding ->
        val manual = scopedList.sortMode == "manual"
        // During a drag the working order replaces the store order, so rows move live under the
        // finger. Done tasks are never part of it.
        val open = dragCurrent.value ?: tasks.filter { !it.done }
        val done = tasks.filter { it.done }
        LazyColumn(state = lazyState, modifier = Modifier.fillMaxSize().padding(padding)) {
            // Keyed by cid, so each row keeps its composition, including a running gesture
            // handler, while rows swap places.
            items(open, key = { it.cid }) { task ->
                val dragging = dragId.value == task.cid
                // zIndex lifts the held row above its neighbours, and the offset moves it by the
                // leftover dragDelta. The pointerInput is attached only in manual mode for
                // non-viewers, keyed on cid and tasks. Those keys stay the same during a drag
                // because the store is written only in commitDrag. dragging is true for every row
                // while any drag runs, which turns off swipe-to-delete.
                TaskRow(
                    task = task,
                    readOnly = viewerOnly,
                    onToggle = { toggleDone(task, !task.done) },
                    onOpen = { openTask.value = task },
                    onDelete = { deleteTask(task) },
                    modifier = Modifier
                        .zIndex(if (dragging) 1f else 0f)
                        .offset { IntOffset(0, if (dragging) dragDelta.floatValue.toInt() else 0) }
                        .then(
                            if (manual && !viewerOnly) Modifier.pointerInput(task.cid, tasks) {
                                /* long-press drag reorders the open tasks; one row height per step */
                                detectDragGesturesAfterLongPress(
                                    onDragStart = {
                                        dragId.value = task.cid
                                        dragCurrent.value = tasks.filter { !it.done }
                                    },
                                    onDragEnd = { commitDrag() },
                                    onDragCancel = { commitDrag() },
                                    onDrag = { change, amount ->
                                        change.consume()
                                        dragDelta.floatValue += amount.y
                                        val order = dragCurrent.value ?: return@detectDragGesturesAfterLongPress
                                        val from = order.indexOfFirst { it.cid == task.cid }
                                        val rowPx = size.height.toFloat()
                                        if (from >= 0 && rowPx > 0f) {
                                            // Counts whole rows covered, truncated toward zero.
                                            // rowPx is the height of this row's pointer area,
                                            // divider included. Example: rowPx 120 with 130
                                            // accumulated gives 1 step.
                                            val steps = (dragDelta.floatValue / rowPx).toInt()
                                            if (steps != 0) {
                                                // Clamped to the list bounds. Example: from 1 with a
                                                // delta of -250 gives steps -2, and to clamps to 0.
                                                val to = (from + steps).coerceIn(0, order.lastIndex)
                                                // Moves the task within a copy. Assigning the copy
                                                // triggers recomposition with the new order.
                                                dragCurrent.value = order.toMutableList().apply { add(to, removeAt(from)) }
                                                // Subtracts only the distance actually moved, so the
                                                // row stays under the finger: 130 - 1*120 leaves 10.
                                                // In the clamped case, -250 - (0-1)*120 leaves -130,
                                                // and the row stays pulled past the top edge.
                                                dragDelta.floatValue -= (to - from) * rowPx
                                            }
                                        }
                                    },
                                )
                            } else Modifier,
                        ),
                    dragging = dragId.value != null,
                )
            }
            if (done.isNotEmpty()) {
                // Tapping the header flips the collapsed flag and saves it per list.
                item(key = "doneHeader") {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { setDoneCollapsed(!doneCollapsed.value) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The count comes from done.size, so it stays visible while the section is
                        // collapsed.
                        Text(
                            stringResource(R.string.done_header, done.size),
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            if (doneCollapsed.value) Icons.Default.KeyboardArrowDown
                            else Icons.Default.KeyboardArrowUp,
                            contentDescription = null,
                        )
                    }
                }
                // When collapsed, no done rows are emitted at all. Done rows never get the drag
                // modifier, so only open tasks can be reordered.
                if (!doneCollapsed.value) {
                    items(done, key = { it.cid }) { task ->
                        TaskRow(
                            task = task,
                            readOnly = viewerOnly,
                            onToggle = { toggleDone(task, !task.done) },
                            onOpen = { openTask.value = task },
                            onDelete = { deleteTask(task) },
                        )
                    }
                }
            }
        }
    }

    // The picker writes only to the draft newDue; nothing is stored until addTask runs.
    if (pickingDue.value) {
        DueDatePicker(
            initialIso = newDue.value,
            onConfirm = { newDue.value = it },
            onDismiss = { pickingDue.value = false },
        )
    }

    if (editingList.value) {
        // Positional arguments: dialog title, current name, color and icon, a dismiss callback,
        // and a delete callback that swaps the editor for the delete confirmation. The trailing
        // lambda saves.
        ListEditorDialog(
            stringResource(R.string.task_edit_menu),
            scopedList.name,
            scopedList.color,
            scopedList.icon,
            { editingList.value = false },
            {
                editingList.value = false
                confirmDelete.value = true
            },
        ) { name, color, icon ->
            /* Save = ONE local edit (name+color+icon), pushed by the next sync */
            editingList.value = false
            // The booleans color == null and icon == null follow each value, matching the clear
            // flags patchTaskLocal takes by name in the detail sheet.
            store.patchListLocal(list.cid, name, color, color == null, null, icon, icon == null)
            sync.requestSync()
            /* re-read so the header title updates immediately */
            store.listByCid(list.cid)?.let { onRenamed(it) }
        }
    }

    // Confirming deletes the list locally, requests a sync and leaves the screen whose list is
    // gone. The message shows the list name and its task count.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    store.deleteListLocal(list.cid)
                    sync.requestSync()
                    onBack()
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.list_delete_title)) },
            text = { Text(stringResource(R.string.list_delete_text, scopedList.name, tasks.size)) },
        )
    }
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave.value = false
                    scope.launch {
                        try {
                            // The server call comes first; the local list is removed only after it
                            // succeeds. On failure the list stays and a snackbar explains. list.id
                            // is taken from the navigation-time list.
                            api.leaveShare(list.id)
                            store.deleteListLocal(list.cid)
                            onBack()
                        } catch (e: Exception) {
                            // getString is used here because stringResource can only be called
                            // from composition, not inside a coroutine.
                            snack.showSnackbar(context.getString(R.string.list_leave_failed))
                        }
                    }
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.list_leave_title)) },
            text = { Text(stringResource(R.string.list_leave_text, scopedList.name)) },
        )
    }
    // The message shows how many done tasks will go. Their alarms are cancelled by clearDoneTasks.
    if (confirmClearDone.value) {
        AlertDialog(
            onDismissRequest = { confirmClearDone.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClearDone.value = false
                    clearDoneTasks()
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearDone.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.clear_done_title)) },
            text = { Text(stringResource(R.string.clear_done_text, doneCount)) },
        )
    }
    // showSnackbar suspends, so messages from the dialog are shown through this screen's coroutine
    // scope.
    if (sharing.value) {
        ShareDialog(
            scopedList,
            onDismiss = { sharing.value = false },
            onMessage = { msg -> scope.launch { snack.showSnackbar(msg) } },
        )
    }

    // The sheet is read-only for viewer-only lists. Saving closes it. Deleting closes it first,
    // then removes the task and its alarm.
    openTask.value?.let { task ->
        TaskDetailSheet(
            task = task,
            readOnly = viewerOnly,
            onDismiss = { openTask.value = null },
            onSaved = { openTask.value = null },
            onDelete = {
                openTask.value = null
                deleteTask(task)
            },
        )
    }
}

/**
 * Dialog that loads the shares of a synced list once, removes a share after an inline
 * confirmation, and creates viewer or editor links that can be sent to other apps. busy disables
 * the create buttons and the per-share remove buttons while a link or removal call runs. Every
 * failure becomes a message through onMessage instead of closing the dialog.
 */
@Composable
private fun ShareDialog(list: TaskList, onDismiss: () -> Unit, onMessage: (String) -> Unit) {
    val api = AppState.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /* a list that never reached the server has no id to share yet */
    val canShare = list.id != list.cid
    // null means not loaded yet and shows a spinner. It stays null if loading failed or the list
    // cannot be shared.
    val shares = remember { mutableStateOf<List<Share>?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Pending removal as (userId, permission). A non-null value shows the confirmation row; only
    // the userId is used.
    val removing = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Results of the last link created. linkReadOnly records which kind it was so the caption
    // matches. These values matter only once linkUrl is set.
    val linkReadOnly = remember { mutableStateOf(true) }
    val linkUrl = remember { mutableStateOf<String?>(null) }
    val linkCode = remember { mutableStateOf<String?>(null) }
    val linkExpiresAt = remember { mutableStateOf<String?>(null) }

    suspend fun refresh() {
        // Replaces the whole list with the server's answer. Exceptions reach the caller, and each
        // caller wraps this in try.
        shares.value = api.getShares(list.id)
    }

    /* hand the link to any SEND target (sms, messenger, mail, …) */
    fun sendLink(url: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url)
        // createChooser shows the app picker every time, even when a default handler for plain
        // text exists.
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share_link_chooser)))
    }

    fun createLink(readOnly: Boolean) {
        // Ignored while another call runs or when the list has no server id yet.
        if (busy.value || !canShare) return
        busy.value = true
        scope.launch {
            try {
                // Requests "viewer" or "editor", the same permission texts the screen compares
                // against when reading shares.
                val link = api.createShareLink(list.id, if (readOnly) "viewer" else "editor")
                linkReadOnly.value = readOnly
                linkUrl.value = link.url
                linkCode.value = link.code
                linkExpiresAt.value = link.link.expiresAt
            } catch (e: Exception) {
                onMessage(context.getString(R.string.share_link_failed))
            } finally {
                // Runs on success and on failure alike, so the buttons are always enabled again.
                busy.value = false
            }
        }
    }

    // Keyed on Unit, so shares load once per opening of the dialog. If loading fails, a message
    // appears and shares stays null, so the spinner remains.
    LaunchedEffect(Unit) {
        if (canShare) {
            try {
                refresh()
            } catch (e: Exception) {
                onMessage(context.getString(R.string.share_load_failed))
            }
        }
    }

    // The confirm slot is empty, so the dialog closes only through onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text(list.name) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                // For an unsynced list only the hint is shown. return@Column also skips the link
                // section and its buttons.
                if (!canShare) {
                    Text(stringResource(R.string.share_needs_sync))
                    return@Column
                }
                val current = shares.value
                if (current == null) {
                    CircularProgressIndicator(Modifier.size(20.dp))
                } else {
                    for (s in current) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each row shows the raw userId and permission text.
                            Text(
                                s.userId,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(s.permission, style = MaterialTheme.typography.labelSmall)
                            // Tapping the cross does not remove anything yet; it only marks the
                            // share for the confirmation row below.
                            IconButton(
                                onClick = { removing.value = s.userId to s.permission },
                                enabled = !busy.value,
                            ) { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.share_remove)) }
                        }
                    }
                }
                // Confirming clears the pending pair, sets busy, removes the share, then reloads,
                // so the row disappears according to the server's answer.
                removing.value?.let { (userId, _) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.share_remove_confirm), Modifier.weight(1f))
                        TextButton(onClick = {
                            removing.value = null
                            busy.value = true
                            scope.launch {
                                try {
                                    api.removeShare(list.id, userId)
                                    refresh()
                                } catch (e: Exception) {
                                    onMessage(context.getString(R.string.share_remove_failed))
                                } finally {
                                    busy.value = false
                                }
                            }
                        }) { Text(stringResource(android.R.string.ok)) }
                        TextButton(onClick = { removing.value = null }) {
                            Text(stringResource(android.R.string.cancel))
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 10.dp))
                // Shown after a successful createLink. Creating another link overwrites all four
                // values.
                linkUrl.value?.let { url ->
                    Text(
                        url,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    linkCode.value?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                    Text(
                        stringResource(
                            if (linkReadOnly.value) R.string.share_link_read_only else R.string.share_link_editable,
                        ),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // shareLinkExpiryLabel gives an empty string for text it cannot parse. In that
                    // case the sentence is shown with an empty time.
                    linkExpiresAt.value?.let {
                        Text(
                            stringResource(R.string.share_link_expires, shareLinkExpiryLabel(it)),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Hands the URL to any app that accepts a plain-text send.
                    TextButton(onClick = { sendLink(url) }) { Text(stringResource(R.string.share_link_send)) }
                    Spacer(Modifier.height(8.dp))
                }
                Row {
                    TextButton(enabled = !busy.value, onClick = { createLink(true) }) {
                        Text(stringResource(R.string.share_link_create_view))
                    }
                    Spacer(Modifier.width(8.dp))
                    TextButton(enabled = !busy.value, onClick = { createLink(false) }) {
                        Text(stringResource(R.string.share_link_create_edit))
                    }
                }
            }
        },
    )
}

/** Local HH:mm of a share link's UTC expiry; empty when unparsable. */
fun shareLinkExpiryLabel(isoUtc: String): String = try {
    // Only the local time of day is kept; the date is dropped. Example: a value ending in
    // T18:30:00Z gives "20:30" in a UTC+2 zone.
    OffsetDateTime.parse(isoUtc).atZoneSameInstant(ZoneId.systemDefault()).toLocalTime()
        .format(DateTimeFormatter.ofPattern("HH:mm"))
} catch (e: Exception) {
    ""
}

/** 0 = nothing revealed, 1 = basket revealed, 2 = release deletes. */
fun swipeDeletePhase(dxPx: Float, widthPx: Int, minPx: Float): Int = when {
    // An unmeasured row never shows the basket.
    widthPx <= 0 -> 0
    // Example at density 2 with width 400: minPx is 144 and 40% is 160, so a pull must reach 160.
    // Then dx -150 gives 1, -170 gives 2, and 0 gives 0.
    swipeDeleteConfirmed(dxPx, widthPx, minPx) -> 2
    dxPx < 0f -> 1
    else -> 0
}

/**
 * Swipe a row left to reveal the delete basket; a pull of at least [minPx]
 * and 40 % of the width arms it, releasing there deletes. Shorter swipes snap
 * back. [enabled] gates view-only rows entirely.
 */
@Composable
private fun SwipeToDeleteBox(
    onDelete: () -> Unit,
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    // Disabled rows get their content unwrapped, with no gesture handler and no basket.
    if (!enabled) { content(); return }
    val density = LocalDensity.current
    // 72dp converted with the current density, for example 144 px at density 2.
    val minPx = with(density) { 72.dp.toPx() }
    // Filled by onSizeChanged. It is 0 before the first layout, which keeps the phase at 0.
    var width by remember { mutableIntStateOf(0) }
    var offset by remember { mutableFloatStateOf(0f) }
    var deleted by remember { mutableStateOf(false) }
    /* once the delete fired, the row settles back */
    LaunchedEffect(deleted) {
        // Runs after a delete has fired and puts the offset back to 0, so the box is not left
        // shifted if it stays composed.
        if (deleted) {
            offset = 0f
            deleted = false
        }
    }
    Box(Modifier.fillMaxWidth()) {
        // Read during composition from the offset state, so the basket appears and changes colour
        // as the finger moves.
        val phase = swipeDeletePhase(offset, width, minPx)
        if (phase > 0) {
            val armed = phase == 2
            // matchParentSize gives the basket the row's size, and it is drawn first, behind the
            // content. The content's surface background covers it except in the strip the swipe
            // uncovers.
            Surface(
                color = if (armed) MaterialTheme.colorScheme.error else Color.Transparent,
                modifier = Modifier
                    .matchParentSize()
                    .testTag("swipeBasket"),
            ) {
                Box(
                    Modifier.fillMaxSize().padding(end = 20.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = null,
                        tint = if (armed) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .onSizeChanged { width = it.width }
                .offset { IntOffset(offset.toInt(), 0) }
                .pointerInput(enabled) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (swipeDeleteConfirmed(offset, size.width, minPx)) {
                                deleted = true
                                onDelete()
                            } else {
                                offset = 0f
                            }
                        },
                        onDragCancel = { offset = 0f },
                    ) { change, dx ->
                        change.consume()
                        // Clamped so the row only moves left; dragging right past the rest
                        // position has no effect.
                        offset = (offset + dx).coerceAtMost(0f)
                    }
                },
        ) { content() }
    }
}

/**
 * Row shared by all three screens. The caller's modifier sits on the outer Column, so drag
 * modifiers cover the row and its divider. Swipe-to-delete is off for read-only rows and while a
 * reorder drag runs.
 */
@Composable
internal fun TaskRow(
    task: Task,
    readOnly: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    /* no swipe while a reorder drag runs */
    dragging: Boolean = false,
) {
    Column(modifier) {
        SwipeToDeleteBox(onDelete, !readOnly && !dragging) {
            // The opaque background hides the delete basket behind the row. A tap anywhere on the
            // row opens the task.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(onClick = onOpen)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TaskRowContent(
                    task = task,
                    readOnly = readOnly,
                    onToggle = onToggle,
                    onOpen = onOpen,
                    subtitle = subtitle,
                )
            }
        }
        // The divider lies inside the Column, so its height is part of the row height used as the
        // drag step.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 12.dp))
    }
}

/**
 * Declared on RowScope so the text column can take the remaining width with weight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RowScope.TaskRowContent(
    task: Task,
    readOnly: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
    subtitle: String? = null,
) {
    // Turns off the minimum touch-target padding for this checkbox, keeping it compact beside the
    // top-aligned title.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The test tag is built from the title, so tasks with the same title share a tag.
        Checkbox(
            checked = task.done,
            onCheckedChange = { onToggle() },
            enabled = !readOnly,
            modifier = Modifier.testTag("done-${task.title}"),
        )
    }
    Column(
        Modifier
            .weight(1f)
            .padding(vertical = 2.dp),
    ) {
        // Done tasks are struck through and dimmed, and titles are cut after two lines.
        Text(
            task.title,
            style = MaterialTheme.typography.bodyLarge,
            textDecoration = if (task.done) TextDecoration.LineThrough else null,
            color = if (task.done)
                MaterialTheme.colorScheme.onSurfaceVariant else Color.Unspecified,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The due badge appears only when a due date is set; it also receives the done state.
        if (task.dueDate != null) {
            Spacer(Modifier.height(2.dp))
            DueBadge(task.dueDate, task.done)
        }
        // Null or blank subtitles are hidden. The upcoming and search screens pass the list name
        // here.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("listTag-${task.cid}"),
            )
        }
        // The reminder chip opens the task like a row tap. Its label is empty when the reminder
        // cannot be formatted.
        if (task.reminderAt != null) {
            Spacer(Modifier.height(2.dp))
            AssistChip(
                onClick = onOpen,
                label = { Text(reminderLabel(LocalContext.current, task.reminderAt) ?: "") },
                modifier = Modifier.testTag("reminderChip-${task.cid}"),
            )
        }
    }
}

/**
 * Date dialog that reports an ISO day or null through onConfirm and then always calls onDismiss.
 * The reminder flow depends on that order. Tapping outside calls only onDismiss, leaving the value
 * unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DueDatePicker(
    initialIso: String?,
    onConfirm: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Initial text that does not parse gives null, and the picker opens with nothing selected.
    val value = initialIso?.let { runCatching { isoToUtcMillis(it) }.getOrNull() }
    val pickerState = rememberDatePickerState(initialSelectedDateMillis = value)
    // OK with no day selected also sends null, which means the same as Clear.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onConfirm(pickerState.selectedDateMillis?.let(::utcMillisToIso))
                onDismiss()
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            /* clears the date */
            TextButton(onClick = {
                onConfirm(null)
                onDismiss()
            }) { Text(stringResource(R.string.due_clear)) }
        },
    ) { DatePicker(state = pickerState) }
}

/**
 * Editing sheet for one task. Its fields are seeded once from the task when the sheet enters
 * composition and stay local until Save. Save writes them in one patch, rebuilds the alarm and
 * requests a sync. Reminder editing runs in two steps: first a day picker, then a time dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TaskDetailSheet(
    task: Task,
    readOnly: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    onDelete: () -> Unit,
) {
    val title = remember { mutableStateOf(task.title) }
    val notes = remember { mutableStateOf(task.notes ?: "") }
    val due = remember { mutableStateOf(task.dueDate) }
    val reminder = remember { mutableStateOf(task.reminderAt) }
    val confirmDelete = remember { mutableStateOf(false) }
    val pickingDue = remember { mutableStateOf(false) }
    val pickingRemDay = remember { mutableStateOf(false) }
    val remDayMs = remember { mutableStateOf<Long?>(null) }
    val pickingRemTime = remember { mutableStateOf(false) }
    // Back closes the sheet only when no inner dialog is open; otherwise that dialog takes it.
    BackHandler(
        !pickingDue.value && !pickingRemDay.value && !pickingRemTime.value && !confirmDelete.value,
    ) { onDismiss() }
    // skipPartiallyExpanded opens the sheet fully. The insets are zeroed because the column
    // applies its own navigation-bar and keyboard padding.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        val context = LocalContext.current
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                enabled = !readOnly,
                label = { Text(stringResource(R.string.task_title_hint)) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = notes.value,
                onValueChange = { notes.value = it },
                enabled = !readOnly,
                label = { Text(stringResource(R.string.task_notes_hint)) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AssistChip(
                    onClick = { pickingDue.value = true },
                    enabled = !readOnly,
                    label = { Text(due.value ?: stringResource(R.string.task_due_add)) },
                )
                // The day picker preselects the due day when there is one, as UTC-midnight millis;
                // otherwise nothing is preselected.
                AssistChip(
                    onClick = {
                        remDayMs.value = due.value?.let { runCatching { isoToUtcMillis(it) }.getOrNull() }
                        pickingRemDay.value = true
                    },
                    enabled = !readOnly,
                    label = {
                        Text(reminderLabel(context, reminder.value) ?: stringResource(R.string.task_reminder_add))
                    },
                )
                // Clears the reminder in the draft only. Save then passes clearReminder.
                if (reminder.value != null && !readOnly) {
                    IconButton(onClick = { reminder.value = null }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Read-only sheets offer only Cancel, with no delete or save.
                if (readOnly) {
                    TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
                } else {
                    TextButton(onClick = { confirmDelete.value = true }) {
                        Text(stringResource(R.string.task_delete))
                    }
                    // Disabled for blank titles. The title is trimmed but the notes are not, and
                    // the clear flags are set whenever the due date or reminder is null.
                    Button(
                        enabled = title.value.isNotBlank(),
                        onClick = {
                            val store = AppState.store
                            store.patchTaskLocal(
                                task.cid,
                                title = title.value.trim(),
                                notes = notes.value,
                                dueDate = due.value,
                                clearDue = due.value == null,
                                reminderAt = reminder.value,
                                clearReminder = reminder.value == null,
                            )
                            AppState.appContext()?.let { ctx ->
                                ReminderScheduler.cancel(ctx, task.cid)
                                // Cancelling first and then scheduling from the re-read row makes
                                // a changed or removed reminder replace the old alarm.
                                store.taskByCid(task.cid)?.let { ReminderScheduler.schedule(ctx, it) }
                            }
                            AppState.sync.requestSync()
                            onSaved()
                        },
                    ) { Text(stringResource(R.string.save)) }
                }
            }
        }
    }
    // The due picker writes only to the draft due value.
    if (pickingDue.value) {
        DueDatePicker(
            initialIso = due.value,
            onConfirm = { due.value = it },
            onDismiss = { pickingDue.value = false },
        )
    }
    // Confirming a day stores it and opens the time dialog; DueDatePicker then calls onDismiss,
    // which closes the day picker. The time dialog therefore replaces it. Clear sends null, so the
    // reminder stays as it was and the picker just closes.
    if (pickingRemDay.value) {
        /* day picker -> time dialog */
        DueDatePicker(
            initialIso = remDayMs.value?.let { utcMillisToIso(it) },
            onConfirm = {
                if (it != null) {
                    // Turns the ISO day back into UTC-midnight millis, the form ReminderTimeDialog
                    // and localDateTimeToIsoUtc expect.
                    remDayMs.value = isoToUtcMillis(it)
                    pickingRemTime.value = true
                }
            },
            onDismiss = { pickingRemDay.value = false },
        )
    }
    if (pickingRemTime.value) {
        // Without a picked day the time dialog shows nothing.
        remDayMs.value?.let { dayMs ->
            ReminderTimeDialog(
                initialMs = dayMs,
                initialIso = reminder.value,
                onConfirm = { iso ->
                    reminder.value = iso
                    pickingRemTime.value = false
                },
                onDismiss = { pickingRemTime.value = false },
            )
        }
    }
    // Confirming closes this dialog and hands off to onDelete, which closes the sheet and removes
    // the task.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    onDelete()
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.task_delete_title)) },
            text = { Text(task.title) },
        )
    }
}

/**
 * Second step of reminder creation: hours + minutes for the picked day.
 * Pre-fills the existing time when the picked day is the reminder's current
 * day, else 09:00.
 */
@Composable
private fun ReminderTimeDialog(
    initialMs: Long,
    initialIso: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    /* pre-fill only when the picked day is the reminder's own day */
    val pre = initialIso
        ?.let { ReminderScheduler.epochMs(it) }
        ?.takeIf { ms ->
            Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate() ==
                Instant.ofEpochMilli(initialMs).atZone(ZoneOffset.UTC).toLocalDate()
        }
        ?.let { ms -> Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime() }
    // Pads to two digits, for example 7 becomes "07".
    fun pad2(value: Int) = value.toString().padStart(2, '0')
    // Remembered without keys, so the prefill is applied once when the dialog opens. Example: an
    // existing reminder at 7:05 on the picked day prefills "07" and "05".
    val hh = remember { mutableStateOf(pre?.let { pad2(it.hour) } ?: "09") }
    val mm = remember { mutableStateOf(pre?.let { pad2(it.minute) } ?: "00") }
    val r = LocalContext.current.resources
    // The day is read in UTC to match the picker's millis, then formatted with a pattern from
    // resources in the first configured locale.
    val dayLabel = Instant.ofEpochMilli(initialMs).atZone(ZoneOffset.UTC).toLocalDate()
        .format(DateTimeFormatter.ofPattern(r.getString(R.string.rem_day_fmt), r.configuration.locales[0]))
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val h = hh.value.toIntOrNull()
                val m = mm.value.toIntOrNull()
                if (h != null && m != null && h in 0..23 && m in 0..59) {
                    // Accepts only when both fields parse and are in range; otherwise the tap does
                    // nothing and the dialog stays open. Example: "24" is rejected, while "7" and
                    // "5" give 07:05 local.
                    onConfirm(localDateTimeToIsoUtc(initialMs, h, m))
                }
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.rem_time_title)) },
        text = {
            Column {
                Text(
                    dayLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Keeps only digits, at most two. Pasting "1a2b3" leaves "12".
                    OutlinedTextField(
                        value = hh.value,
                        onValueChange = { v -> hh.value = v.filter { it.isDigit() }.take(2) },
                        label = { Text(stringResource(R.string.rem_time_hh)) }, singleLine = true,
                        modifier = Modifier.width(100.dp),
                    )
                    Text(
                        ":", style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.padding(horizontal = 8.dp),
                    )
                    OutlinedTextField(
                        value = mm.value,
                        onValueChange = { v -> mm.value = v.filter { it.isDigit() }.take(2) },
                        label = { Text(stringResource(R.string.rem_time_mm)) }, singleLine = true,
                        modifier = Modifier.width(100.dp),
                    )
                }
            }
        },
    )
}

/**
 * Shows store.upcomingTasksLocal across all lists, re-read on every change tick, with each task's
 * list name as its subtitle. A sync is requested once on entry. Rows here are never read-only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpcomingScreen(onBack: () -> Unit) {
    val store = AppState.store
    val sync = AppState.sync
    val openTask = remember { mutableStateOf<Task?>(null) }
    BackHandler(openTask.value == null) { onBack() }
    val changes by store.changes.collectAsState()
    val tasks = remember(changes) { store.upcomingTasksLocal() }
    // Keyed by list cid and looked up with task.listId. When nothing matches, the subtitle is null
    // and not shown.
    val listNames = remember(changes) { store.listsLocal().associate { it.cid to it.name } }
    LaunchedEffect(Unit) { sync.requestSync() }

    /* upcoming rows only ever complete a task */
    fun toggleDone(task: Task) {
        store.patchTaskLocal(task.cid, done = true)
        AppState.appContext()?.let { ReminderScheduler.cancel(it, task.cid) }
        sync.requestSync()
    }

    fun deleteTask(task: Task) {
        store.deleteTaskLocal(task.cid)
        AppState.appContext()?.let { ReminderScheduler.cancel(it, task.cid) }
        sync.requestSync()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.upcoming_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { sync.requestSync() }) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Rows are keyed by cid, and the subtitle is the list name found for the task.
            items(tasks, key = { it.cid }) { task ->
                TaskRow(
                    task = task,
                    readOnly = false,
                    onToggle = { toggleDone(task) },
                    onOpen = { openTask.value = task },
                    onDelete = { deleteTask(task) },
                    subtitle = listNames[task.listId],
                )
            }
        }
    }

    openTask.value?.let { task ->
        TaskDetailSheet(
            task = task,
            readOnly = false,
            onDismiss = { openTask.value = null },
            onSaved = { openTask.value = null },
            onDelete = {
                openTask.value = null
                deleteTask(task)
            },
        )
    }
}

/**
 * Runs store.searchTasksLocal on the trimmed query with the current user id. The search runs again
 * whenever the query or the store's change counter changes. Toggling and deleting behave as in
 * TasksScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(onBack: () -> Unit) {
    val store = AppState.store
    val sync = AppState.sync
    val query = remember { mutableStateOf("") }
    val openTask = remember { mutableStateOf<Task?>(null) }
    val requester = remember { FocusRequester() }
    val changes by store.changes.collectAsState()
    // Falls back to an empty id when api.user is null.
    val myId = AppState.api.user?.id ?: ""
    // A blank query returns an empty list without calling the store.
    val results = remember(changes, query.value) {
        if (query.value.isBlank()) emptyList()
        else store.searchTasksLocal(query.value.trim(), myId)
    }
    val listNames = remember(changes) { store.listsLocal().associate { it.cid to it.name } }
    // Focuses the search field once, when the screen enters composition.
    LaunchedEffect(Unit) { requester.requestFocus() }

    // Marking done cancels the alarm. Marking undone re-reads the patched row and schedules it
    // again.
    fun toggleDone(task: Task, done: Boolean) {
        store.patchTaskLocal(task.cid, done = done)
        if (done) AppState.appContext()?.let { ReminderScheduler.cancel(it, task.cid) }
        else AppState.appContext()?.let { store.taskByCid(task.cid)?.let { t -> ReminderScheduler.schedule(it, t) } }
        sync.requestSync()
    }

    fun deleteTask(task: Task) {
        store.deleteTaskLocal(task.cid)
        AppState.appContext()?.let { ReminderScheduler.cancel(it, task.cid) }
        sync.requestSync()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        placeholder = { Text(stringResource(R.string.search_hint)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag("searchField"),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The no-results line shows only for a non-blank query, so an empty field shows an
            // empty list.
            if (results.isEmpty() && query.value.isNotBlank()) {
                item {
                    Text(
                        stringResource(R.string.search_no_results),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            items(results, key = { it.cid }) { task ->
                TaskRow(
                    task = task,
                    readOnly = false,
                    onToggle = { toggleDone(task, !task.done) },
                    onOpen = { openTask.value = task },
                    onDelete = { deleteTask(task) },
                    subtitle = listNames[task.listId],
                )
            }
        }
    }

    openTask.value?.let { task ->
        TaskDetailSheet(
            task = task,
            readOnly = false,
            onDismiss = { openTask.value = null },
            onSaved = { openTask.value = null },
            onDelete = {
                openTask.value = null
                deleteTask(task)
            },
        )
    }
}

/**
 * Both thresholds must be met, and a width of 0 never confirms. At density 2, minPx is 144: with
 * width 300, 40% is 120, so 144 decides; with width 500, 40% is 200, so 200 decides.
 */
fun swipeDeleteConfirmed(dxPx: Float, widthPx: Int, minPx: Float): Boolean =
    widthPx > 0 && -dxPx >= minPx && -dxPx >= widthPx * 0.4f

/** Per-list collapse state of the done section, as DoneHeaderItem reads and writes it. */
internal fun isDoneCollapsed(state: MutableState<Boolean>): Boolean = state.value

/**
 * Same two steps as the setDoneCollapsed inside TasksScreen. The state flips first, then the flag
 * is saved in the background under the list's key.
 */
internal fun setDoneCollapsed(list: TaskList, state: MutableState<Boolean>, value: Boolean) {
    state.value = value
    AppState.prefs.edit().putBoolean(doneCollapsedKey(list.cid), value).apply()
}

/** Quick reminder of the bottom bar: 09:00 local on the due day (or tomorrow); a second tap clears. */
internal fun toggleQuickReminder(newReminder: MutableState<String?>, newDue: MutableState<String?>) {
    // A second call clears the draft reminder and returns.
    if (newReminder.value != null) { newReminder.value = null; return }
    // Due text that does not parse falls back to tomorrow.
    val day = newDue.value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: LocalDate.now().plusDays(1)
    // Trace in a UTC-5 zone: due day D becomes UTC midnight of D, is read back in UTC as D, and
    // becomes 09:00 local on D, which is 14:00 UTC.
    newReminder.value = localDateTimeToIsoUtc(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), 9, 0)
}
