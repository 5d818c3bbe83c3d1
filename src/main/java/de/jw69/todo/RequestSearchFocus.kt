package de.jw69.todo

import androidx.compose.ui.focus.FocusRequester

/** Request keyboard focus; any failure of `requestFocus()` is swallowed, never crash. */
private suspend fun requestSearchFocus(focus: FocusRequester) {
    // requestFocus throws if the requester is not attached yet; runCatching absorbs that.
    runCatching { focus.requestFocus() }
}
