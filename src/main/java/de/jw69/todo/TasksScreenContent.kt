/*
 * Renders the task list body as a composable lambda that receives the scaffold's padding. Tasks
 * are sorted, then split into open and done lists; when both are empty an empty-state block is
 * shown instead of the list. Otherwise a lazy column shows the open rows, possibly in a pending
 * drag order, then a done header and the done rows unless they are collapsed. The mutable states
 * for drag, order override, detail task and collapse are handed to the item composables, which
 * read and write them.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private class TasksScreenContent(
    private val liveList: TaskList,
    private val tasks: List<Task>,
    private val taskListState: LazyListState,
    private val viewer: Boolean,
    private val store: LocalStore,
    private val sync: SyncManager,
    private val doneCollapsed: MutableState<Boolean>,
    private val list: TaskList,
    private val taskOrderOverride: MutableState<List<Task>?>,
    private val dragTaskCid: MutableState<String?>,
    private val dragDelta: MutableFloatState,
    private val detailTask: MutableState<Task?>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(contentPadding: PaddingValues) {
        // Only the "manual" sort mode allows reordering; any other mode orders open tasks by due
        // date.
        val canReorder = liveList.sortMode == "manual"
        val sorted = run {
            // False sorts before true, so open tasks come first; a missing due date becomes
            // "9999-12-31", so with string comparison "2024-03-01" sorts before an undated task.
            val cmp = if (canReorder) compareBy<Task>({ it.done }, { it.orderHint })
            else compareBy<Task>({ it.done }, { it.dueDate ?: "9999-12-31" }, { it.orderHint })
            tasks.sortedWith(cmp)
        }
        // The filter keeps the sorted order.
        val open = sorted.filter { !it.done }
        // Done tasks are re-sorted by doneAt, newest first, with missing timestamps last;
        // "2024-05-02" comes before "2024-05-01".
        val doneList = sorted.filter { it.done }
            .sortedWith(compareBy(nullsLast(reverseOrder<String>())) { it.doneAt })
        // The empty state appears only when there are no tasks at all, and viewers get a different
        // hint.
        if (open.isEmpty() && doneList.isEmpty()) {
            val emptyTitle = stringResource(R.string.tasks_empty_title)
            val emptyHint = stringResource(if (viewer) R.string.tasks_empty_viewer else R.string.tasks_empty_hint)
            // Here the full padding applies to the box, while the list below uses only the top and
            // bottom padding.
            Box(
                Modifier.fillMaxSize().padding(contentPadding),
                contentAlignment = Alignment.TopStart
            ) {
                EmptyBlock(emptyTitle, emptyHint)
            }
            return
        }
        // Horizontal padding from the scaffold is not applied; 4 dp is added at the top and 8 dp
        // at the bottom.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            state = taskListState,
            contentPadding = PaddingValues(
                top = contentPadding.calculateTopPadding() + 4.dp,
                bottom = contentPadding.calculateBottomPadding() + 8.dp,
            )
        ) {
            // A pending drag order overrides the sorted open tasks.
            val openForDisplay = taskOrderOverride.value ?: open
            // Each open row gets its own TaskItemContent with the shared drag states; keys are
            // task cids, so a cid must not repeat among open and done rows.
            items(count = openForDisplay.size, key = { openForDisplay[it].cid }) { i ->
                with(TaskItemContent(
                    items = openForDisplay,
                    activeShown = openForDisplay,
                    manual = canReorder,
                    viewer = viewer,
                    tasks = tasks,
                    store = store,
                    syncer = sync,
                    taskListState = taskListState,
                    dragTaskCid = dragTaskCid,
                    dragDelta = dragDelta,
                    taskOrderOverride = taskOrderOverride,
                    detailTask = detailTask
                )) { invoke(i) }
            }
            // Gruppenheader der erledigten Aufgaben.
            if (doneList.isNotEmpty()) {
                // This key sits in the same key space as the task cids.
                item(key = "header-done") { with(DoneHeaderItem(doneCollapsed, list, doneList)) { invoke() } }
                // Collapsing hides only the done rows; the header stays visible.
                if (!doneCollapsed.value) {
                    items(doneList, key = { it.cid }) { task ->
                        TaskRow(
                            task,
                            viewer,
                            ReopenTaskAction(task, store, sync),
                            { detailTask.value = task },
                            DeleteTaskAction(task, store, sync)
                        )
                    }
                }
            }
        }
    }
}
