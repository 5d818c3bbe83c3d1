/*
 * Renders the Upcoming task list within padding supplied by the caller, or an empty-state message
 * when there are no tasks. Each row gets callbacks that pass the store and sync manager to
 * toggleDone or deleteTask, or set detailTask to the tapped task.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** List body for the Upcoming screen, or the empty block when there are no
 * tasks. Each row shows the name of the list the task belongs to. */
internal class UpcomingInsetsContent(
    private val tasks: List<Task>,
    private val store: LocalStore,
    private val sync: SyncManager,
    private val listNames: Map<String, String>,
    private val detailTask: MutableState<Task?>,
) {
    @Composable
    operator fun invoke(insets: PaddingValues) {
        // An empty list returns early, so no LazyColumn is composed.
        if (tasks.isEmpty()) {
            // The insets pad the whole box here, while the list below applies them as content
            // padding instead.
            Box(Modifier.fillMaxSize().padding(insets), contentAlignment = Alignment.TopStart) {
                EmptyBlock(
                    stringResource(R.string.tasks_empty_title),
                    stringResource(R.string.upcoming_empty_hint),
                )
            }
            return
        }
        // Only the top and bottom insets are applied, plus 4dp and 16dp; a 64dp top inset puts the
        // first row at 68dp.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = insets.calculateTopPadding() + 4.dp,
                bottom = insets.calculateBottomPadding() + 16.dp,
            ),
        ) {
            // Keying by cid keeps each row's remembered callbacks tied to its task when the list
            // reorders, and cids must be unique for LazyColumn. A task whose listId has no entry
            // in listNames gets a null list name.
            items(items = tasks, key = { it.cid }) { task ->
                TaskRow(
                    task,
                    false,
                    remember(store, sync, task) { { toggleDone(store, sync, task) } },
                    remember(task) { { detailTask.value = task } },
                    remember(store, sync, task) { { deleteTask(store, sync, task) } },
                    listNames[task.listId],
                )
            }
        }
    }
}
