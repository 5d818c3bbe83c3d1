/*
 * Supplies the trailing content for the search bar. It shows a clear button only while the shared
 * query string is non-empty.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

/** The search screen's trailing actions: a clear button while text is present. */
@Composable
internal fun RowScope.searchActions(query: MutableState<String>) {
    // This check runs on each recomposition, so the button disappears once the query becomes
    // empty.
    if (query.value.isNotEmpty()) {
        // Setting the shared state to empty clears the field bound to it and also hides this
        // button.
        IconButton(onClick = { query.value = "" }, modifier = Modifier.testTag("searchClear")) {
            Icon(
                Icons.Default.Close,
                contentDescription = stringResource(R.string.action_search_android_back),
            )
        }
    }
}
