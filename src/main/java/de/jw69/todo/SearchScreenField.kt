/*
 * Renders the full-width search text field. It is bound to a caller-owned query state and focus
 * requester, so other code can read the text and move keyboard focus to the field.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

/** The search box itself: wired to [focus]/[query], single-line. */
@Composable
internal fun searchScreenField(focus: FocusRequester, query: MutableState<String>) {
    // Every edit is stored in query unchanged, unlike the filtered reminder fields. The
    // focusRequester modifier lets a requestFocus call on the same object target this field. The
    // search icon gets no description.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("searchField"),
        placeholder = { Text(stringResource(R.string.cd_search)) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
    )
}
