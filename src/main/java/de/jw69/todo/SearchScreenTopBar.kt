/*
 * Builds the search top bar from a focus requester, the shared query state and a back callback,
 * which are passed on to the field, back button and actions composables; the query state is shared
 * with the field and actions.
 */
package de.jw69.todo

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/** Search top bar: query field as the title, back navigation icon and actions. */
internal class SearchScreenTopBar(
    private val focus: FocusRequester,
    private val query: MutableState<String>,
    private val onBack: () -> Unit
) {
    /**
     * Material 3 marks TopAppBar as experimental, so the opt-in is needed for it to compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() = TopAppBar(
        title = { searchScreenField(focus, query) },
        navigationIcon = { searchBackButton(onBack) },
        actions = { searchActions(query) }
    )
}
