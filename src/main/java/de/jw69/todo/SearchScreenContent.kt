/*
 * Draws the search screen body from a result list fixed at construction and a shared query state,
 * picking one of three layouts in a single when expression. The query check comes before the
 * results check, so the result list only matters once the query has text. Rows write the tapped
 * task into the shared detailTask state, while toggling and deleting pass the store and sync
 * manager on to toggleDone and deleteTask.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Body states: hint before typing, "nothing found", or the results list. */
internal class SearchScreenContent(
    private val results: List<Task>,
    private val store: LocalStore,
    private val sync: SyncManager,
    private val listNames: Map<String, String>,
    private val query: MutableState<String>,
    private val detailTask: MutableState<Task?>
) {
    /**
     * The instance is called like a composable function with the scaffold's insets. The two
     * empty-state boxes pad themselves, while the list puts the insets into contentPadding so rows
     * can scroll under the bars; for example, a 64dp top inset gives 68dp.
     */
    @Composable
    operator fun invoke(insets: PaddingValues) = when {
        // Whitespace-only text counts as blank, so the hint shows whatever results holds.
        query.value.isBlank() -> Box(
            modifier = Modifier.fillMaxSize().padding(insets),
            contentAlignment = Alignment.TopStart
        ) { EmptyBlock(stringResource(R.string.search_title), stringResource(R.string.search_start_hint)) }

        // Only reached with a non-blank query.
        results.isEmpty() -> Box(
            modifier = Modifier.fillMaxSize().padding(insets),
            contentAlignment = Alignment.TopStart
        ) { EmptyBlock(stringResource(R.string.search_none_title), stringResource(R.string.search_none_hint)) }

        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = insets.calculateTopPadding() + 4.dp,
                bottom = insets.calculateBottomPadding() + 16.dp
            )
        ) {
            // Keys must be unique per cid. The toggle sends the opposite of the current done flag,
            // and a listId missing from listNames gives a null subtitle.
            items(results, key = { it.cid }) { task ->
                TaskRow(
                    task = task,
                    readOnly = false,
                    onToggle = { toggleDone(store, sync, task, !task.done) },
                    onOpen = { detailTask.value = task },
                    onDelete = { deleteTask(store, sync, task) },
                    subtitle = listNames[task.listId]
                )
            }
        }
    }
}
