/*
 * Collects a bug report in a dialog and posts it through the app's API. bugReportErrors checks the
 * three text fields and returns the keys of the invalid ones. The dialog stores that set, and each
 * field looks up its own key to decide whether to show its error. submit runs this check, then
 * launches createBugReport with the trimmed text and the chosen severity, and records either the
 * sent state or a failure message. Severity comes from a fixed list of server values shown as
 * filter chips and starts at medium.
 */
package de.jw69.todo

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Changing label on the submit button while the report is being sent. */
@Composable
private fun RowScope.BugReportDialogLabel(sending: MutableState<Boolean>) {
    // Reading sending.value inside the composable lets the label follow the in-flight flag as the
    // coroutine changes it.
    Text(stringResource(if (sending.value) R.string.bug_submitting else R.string.bug_submit))
}

/** Bug-report severities as the server takes them, with their labels. */
private val BUG_SEVERITIES = listOf(
    "low" to R.string.bug_sev_low,
    "medium" to R.string.bug_sev_medium,
    "high" to R.string.bug_sev_high,
    "critical" to R.string.bug_sev_critical,
)

/** Which fields of a bug report are invalid: each is required (trimmed), the title at most 200 characters. */
internal fun bugReportErrors(title: String, description: String, steps: String): Set<String> = buildSet {
    // Length is measured after trimming: a 205-character title made of 198 characters plus 7
    // spaces passes, while a trimmed length of 201 fails, as does an all-space title.
    if (title.isBlank() || title.trim().length > 200) add("title")
    if (description.isBlank()) add("description")
    if (steps.isBlank()) add("steps")
}

/** Bug report: title, description, steps and severity; after sending it shows the sent message. */
@Composable
internal fun BugReportDialog(onDismiss: () -> Unit) {
    val api = AppState.api
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val steps = remember { mutableStateOf("") }
    // Holds one of the server values from BUG_SEVERITIES; each chip compares its value with this
    // one to show itself as selected.
    val severity = remember { mutableStateOf("medium") }
    // Stays empty until the first submit, so no field shows an error earlier, and it is recomputed
    // only on submit, not while the user types.
    val errors = remember { mutableStateOf(emptySet<String>()) }
    // Server error text shown below the chips; submit clears it before each new attempt.
    val failure = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val sent = remember { mutableStateOf(false) }

    fun submit() {
        errors.value = bugReportErrors(title.value, description.value, steps.value)
        // Any invalid field stops here, before sending is set, so the button stays enabled and
        // only the field errors show.
        if (errors.value.isNotEmpty()) return
        sending.value = true
        failure.value = null
        scope.launch {
            try {
                // Sends the trimmed text, the same form the length rule in bugReportErrors
                // measured.
                api.createBugReport(title.value.trim(), description.value.trim(), severity.value, steps.value.trim())
                sent.value = true
            } catch (e: ApiException) {
                // On failure sent stays false and the form remains, with the error text under the
                // severity chips.
                failure.value = errText(ctx, e.code, e.message)
            } finally {
                sending.value = false
            }
        }
    }

    // Local composable that binds a text state to its key in errors; the key also forms the test
    // tag, for example bug-title.
    @Composable
    fun Field(state: MutableState<String>, key: String, label: Int, error: Int, minLines: Int) {
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it },
            label = { Text(stringResource(label)) },
            isError = key in errors.value,
            supportingText = if (key in errors.value) { { Text(stringResource(error)) } } else null,
            minLines = minLines,
            modifier = Modifier.fillMaxWidth().testTag("bug-$key"),
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.bug_title)) },
        text = {
            if (sent.value) {
                Text(stringResource(R.string.bug_success))
            } else {
                // The vertical scroll keeps every field and the chips reachable when the form is
                // taller than the dialog's text area.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Field(title, "title", R.string.bug_field_title, R.string.bug_err_title, 1)
                    Field(description, "description", R.string.bug_field_desc, R.string.bug_err_desc, 3)
                    Field(steps, "steps", R.string.bug_field_steps, R.string.bug_err_steps, 2)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.bug_severity), style = MaterialTheme.typography.labelLarge)
                    // The chips sit in a horizontal scroll row, so all four severities stay
                    // reachable on a narrow dialog.
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        BUG_SEVERITIES.forEach { (value, label) ->
                            FilterChip(
                                selected = severity.value == value,
                                onClick = { severity.value = value },
                                label = { Text(stringResource(label)) },
                                modifier = Modifier.padding(end = 6.dp).testTag("sev-$value"),
                            )
                        }
                    }
                    failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            if (sent.value) {
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("bugClose")) { Text(stringResource(R.string.bug_close)) }
            } else {
                // Disabled while a request is in flight; submit itself does not check sending.
                TextButton(onClick = { submit() }, enabled = !sending.value, modifier = Modifier.testTag("bugSubmit")) {
                    BugReportDialogLabel(sending)
                }
            }
        },
        dismissButton = {
            if (!sent.value) TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) }
        },
    )
}
