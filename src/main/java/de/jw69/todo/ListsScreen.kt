/*
 * Builds the lists screen: a navigation drawer around a scaffold whose top bar shows the title,
 * the sync state and the actions, while ListsScreenContent draws the body. Data is read from the
 * local store and re-read whenever store.changes emits. Every edit made here, such as a new list
 * or a new or renamed group, is written locally first and then followed by a sync request.
 * Collapse state of groups lives in the app preferences, not in Compose state. Drag state is plain
 * Compose state shared with one DragSession, and each dialog is a remembered flag shown after the
 * drawer.
 */
package de.jw69.todo

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

/** Key of a group's remembered collapse state in the app's preferences. */
internal fun groupCollapsedKey(groupCid: String) = "groupCollapsed.$groupCid"

/** Remembers whether a group is collapsed, per device, next to the store's data. */
internal fun LocalStore.setGroupCollapsed(groupCid: String, collapsed: Boolean) {
    // apply() writes to disk in the background. A getBoolean in the same process already sees the
    // new value, so isCollapsed can read it right after a toggle.
    AppState.prefs.edit().putBoolean(groupCollapsedKey(groupCid), collapsed).apply()
}

/**
 * Open tasks per list cid, plus per group cid the total of its lists (group and list cids are
 * both unique ids, so they share one map).
 */
internal fun openCountsWithGroups(lists: List<TaskList>, groups: List<TaskGroup>, open: Map<String, Int>): Map<String, Int> =
    open + groups.associate { g -> g.cid to lists.filter { it.groupCid == g.cid }.sumOf { open[it.cid] ?: 0 } }

/**
 * The lists screen: pinned Upcoming row, groups and lists (reordered by long-press drag), new
 * list and new group, search, sync, and the drawer with its dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListsScreen(
    state: LazyListState,
    onSelect: (TaskList) -> Unit,
    onSelectUpcoming: () -> Unit,
    onSelectSearch: () -> Unit,
) {
    val api = AppState.api
    val store = AppState.store
    val sync = AppState.sync
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val changes by store.changes.collectAsState()
    val status by sync.status.collectAsState()
    // Each derived value here is recomputed only when changes differs from its last value. The
    // store must emit a new value on every write, or these stay stale.
    val lists = remember(changes) { store.listsLocal() }
    val groups = remember(changes) { store.groupsLocal() }
    // Example: lists A and B in group G with 3 and 2 open tasks, and top-level list C with 1. The
    // result maps A to 3, B to 2, C to 1 and G to 5. A list missing from openCounts adds 0 to its
    // group.
    val counts = remember(changes) { openCountsWithGroups(lists, groups, store.openCounts()) }
    val sharedCids = remember(changes) { store.sharedCids() }
    val upcomingCount = remember(changes) { store.upcomingTasksLocal().size }

    // Preferences are not observable state. This counter is what lets a collapse toggle trigger
    // recomposition of the readers.
    val collapsedTick = remember { mutableIntStateOf(0) }
    // A group that was never toggled has no preference entry, so it reads as expanded (false).
    val isCollapsed: (String) -> Boolean = { cid ->
        // Reading the tick makes a toggle recompose the rows.
        collapsedTick.intValue
        AppState.prefs.getBoolean(groupCollapsedKey(cid), false)
    }
    val creatingList = remember { mutableStateOf(false) }
    val creatingGroup = remember { mutableStateOf(false) }
    val editGroup = remember { mutableStateOf<TaskGroup?>(null) }
    // Filled by the launched effect below once the API has answered. Until then it is false.
    val bugCan = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    val showBugReport = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val showLanguage = remember { mutableStateOf(false) }
    val showLogout = remember { mutableStateOf(false) }
    val showDeleteAccount = remember { mutableStateOf(false) }

    // Drag state is split into Compose state objects. The rows read them to offset and highlight
    // while drawing, and DragSession mutates the same objects.
    val dragCid = remember { mutableStateOf<String?>(null) }
    val dragDelta = remember { mutableFloatStateOf(0f) }
    val dragGroupCid = remember { mutableStateOf<String?>(null) }
    val groupDragDelta = remember { mutableFloatStateOf(0f) }
    val dropTargetGroupCid = remember { mutableStateOf<String?>(null) }
    // Remembered without keys, so the session keeps the list state, store and sync it first
    // received for the whole life of the screen.
    val dragSession = remember { DragSession(state, dragCid, dragDelta, dropTargetGroupCid, store, sync) }

    // Runs once when the screen enters composition. It starts a sync and asks the server whether
    // bug reports are available for the drawer.
    LaunchedEffect(Unit) {
        sync.requestSync()
        bugCan.value = api.bugReportCan()
    }
    // While the drawer is open, Back closes it instead of leaving the screen. Closing is launched
    // in the screen's coroutine scope.
    BackHandler(drawerState.isOpen) { scope.launch { ListsScreenCloseDrawer1(drawerState) } }

    // Built once and remembered. The drawer content captures the mutable states themselves, not
    // their values, so flags it sets open the dialogs below.
    val drawer = remember {
        ListsScreenDrawerContent(
            api, scope, drawerState, ctx, bugCan, exporting, snackbar,
            showBugReport, showAbout, showLanguage, showLogout, showDeleteAccount,
        )
    }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { ModalDrawerSheet { drawer.invoke(this) } },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            Text(stringResource(R.string.app_name))
                            // Takes no height while sync is idle, because SyncLine then returns
                            // without drawing.
                            SyncLine(status)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { drawerState.open() } }, modifier = Modifier.testTag("drawerMenu")) {
                            Icon(Icons.Filled.Menu, contentDescription = stringResource(R.string.drawer_menu))
                        }
                    },
                    actions = {
                        IconButton(onClick = onSelectSearch, modifier = Modifier.testTag("searchAction")) {
                            Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.search_action))
                        }
                        IconButton(onClick = { creatingGroup.value = true }, modifier = Modifier.testTag("newGroup")) {
                            Icon(Icons.Filled.CreateNewFolder, contentDescription = stringResource(R.string.group_new_action))
                        }
                        IconButton(onClick = { sync.requestSync() }, modifier = Modifier.testTag("refresh")) {
                            Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.common_refresh))
                        }
                    },
                )
            },
            floatingActionButton = {
                FloatingActionButton(onClick = { creatingList.value = true }, modifier = Modifier.testTag("newList")) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.lists_new))
                }
            },
            snackbarHost = { SnackbarHost(snackbar) },
        ) { insets ->
            ListsScreenContent(
                insets, upcomingCount, onSelectUpcoming, lists, groups, groups, lists, state, counts,
                isCollapsed, dragSession, store, sync, api, sharedCids, onSelect, dragGroupCid,
                dropTargetGroupCid, dragCid, groupDragDelta, collapsedTick, editGroup, dragDelta,
            )
        }
    }

    // Each dialog closes by resetting its own flag before acting, so it disappears even when the
    // action runs on.
    if (creatingList.value) {
        ListEditorDialog(
            stringResource(R.string.lists_new_title), "", null, null,
            { creatingList.value = false }, null,
        ) { name, color, icon ->
            creatingList.value = false
            // A list name matching the demo trigger seeds demo data instead of creating a list.
            if (DemoSeed.isTrigger(name)) {
                // The trigger name seeds the demo data instead of creating a list.
                scope.launch {
                    // The toast appears only when toastRes yields a resource for the seed result;
                    // null shows nothing.
                    DemoSeed.toastRes(DemoSeed.seed(ctx))?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
                }
            } else {
                // With nobody signed in, the owner id falls back to an empty string.
                store.createListLocal(name, color, api.user?.id.orEmpty(), icon)
                sync.requestSync()
            }
        }
    }
    if (creatingGroup.value) {
        GroupEditorDialog(stringResource(R.string.group_new_title), "", { creatingGroup.value = false }) { name ->
            creatingGroup.value = false
            store.createGroupLocal(name, api.user?.id.orEmpty())
            sync.requestSync()
        }
    }
    // Non-null holds the group being renamed. Saving or dismissing clears it, and that removes the
    // dialog.
    editGroup.value?.let { group ->
        GroupEditorDialog(stringResource(R.string.group_edit_title), group.name, { editGroup.value = null }) { name ->
            editGroup.value = null
            store.patchGroupLocal(group.cid, name)
            sync.requestSync()
        }
    }
    // Each flag shows its dialog while true. LogoutDialog gets the flag itself together with the
    // API, while the others clear their flag through a callback.
    if (showBugReport.value) BugReportDialog { showBugReport.value = false }
    if (showAbout.value) AboutDialog { showAbout.value = false }
    if (showLanguage.value) LanguageDialog { showLanguage.value = false }
    if (showLogout.value) LogoutDialog(scope, api, showLogout)
    if (showDeleteAccount.value) AccountDeleteDialog { showDeleteAccount.value = false }
}

/** The sync state under the title. */
@Composable
private fun SyncLine(status: SyncStatus) {
    // Idle returns from the composable before any Text, so nothing is drawn. Synced with 0 pending
    // shows the plain ok text; with 3 pending, 3 is filled into sync_synced.
    val text = when (status) {
        SyncStatus.Idle -> return
        SyncStatus.Syncing -> stringResource(R.string.sync_running)
        is SyncStatus.Synced ->
            if (status.pending == 0) stringResource(R.string.sync_synced_ok) else stringResource(R.string.sync_synced, status.pending)
        is SyncStatus.Offline -> stringResource(R.string.sync_offline)
        is SyncStatus.Error -> stringResource(R.string.sync_error_prefix) + " " + status.message
    }
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = if (status is SyncStatus.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.testTag("syncStatus"),
    )
}

/** New group or rename: the trimmed name, 1 to 120 characters. */
@Composable
private fun GroupEditorDialog(title: String, initialName: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Remembered without a key, so the field starts from initialName only when the dialog enters
    // composition. Callers remove the dialog on close, so each opening starts afresh.
    val name = remember { mutableStateOf(initialName) }
    // Example: "  ab  " trims to "ab", length 2, so it is valid. Blank input trims to nothing and
    // disables Save, and so does a name over 120 characters after trimming.
    val valid = name.value.trim().length in 1..120
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text(stringResource(R.string.lists_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("groupName"),
            )
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.value.trim()) }, enabled = valid, modifier = Modifier.testTag("groupSave")) {
                // Saves the trimmed name, the same one the length check used, so spaces around it
                // never reach the store.
                Text(stringResource(R.string.dlg_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) } },
    )
}
