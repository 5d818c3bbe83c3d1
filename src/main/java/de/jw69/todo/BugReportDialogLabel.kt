package de.jw69.todo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/** Changing label on the submit button while the report is being sent. */
@Composable
private fun RowScope.BugReportDialogLabel(sending: MutableState<Boolean>) {
    // Reading sending.value here makes the label recompose as soon as the flag flips.
    Text(stringResource(if (sending.value) R.string.bug_submitting else R.string.bug_submit))
}
