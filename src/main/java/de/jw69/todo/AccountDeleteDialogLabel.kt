/*
 * Shows the account deletion dialog: it takes a password, sends the deletion request through the
 * app's API, then switches to a sent message. Four remembered states drive it: the typed password,
 * the error text, whether a request is in flight, and whether it succeeded. The confirm button
 * checks for an empty password locally, then launches the request in the composition's coroutine
 * scope. The private label reads the in-flight flag to change its text. Once the request has
 * succeeded, the field, the cancel button and the submit button give way to a single close button.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Changing label on the delete button while the request is being sent. */
@Composable
private fun RowScope.AccountDeleteDialogLabel(sending: MutableState<Boolean>) {
    // Reading sending.value here makes the label recompose when the launched coroutine flips the
    // flag.
    Text(stringResource(if (sending.value) R.string.delete_submitting else R.string.delete_submit))
}

/** Account deletion request: the password confirms it; none or a wrong one shows its error. */
@Composable
internal fun AccountDeleteDialog(onDismiss: () -> Unit) {
    val api = AppState.api
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // While true the submit button is disabled, so a second tap cannot start a parallel request.
    val sending = remember { mutableStateOf(false) }
    // Becomes true only after requestAccountDelete returns without throwing; from then on the
    // dialog shows only the sent text and the close button.
    val sent = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.delete_title)) },
        text = {
            if (sent.value) {
                Text(stringResource(R.string.delete_sent))
            } else {
                Column {
                    Text(stringResource(R.string.delete_intro))
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.delete_export_hint), style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // Typing clears the error, so an old message goes away as soon as the user
                    // edits; the error outline and supporting text appear only while error is
                    // non-null.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it; error.value = null },
                        label = { Text(stringResource(R.string.auth_password)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        isError = error.value != null,
                        supportingText = error.value?.let { { Text(it) } },
                        modifier = Modifier.fillMaxWidth().testTag("deletePassword"),
                    )
                }
            }
        },
        confirmButton = {
            if (sent.value) {
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("deleteClose")) { Text(stringResource(R.string.close)) }
            } else {
                TextButton(
                    onClick = {
                        if (password.value.isEmpty()) {
                            // Only an empty string is stopped before the network call; a password
                            // of just spaces is not empty and is sent as typed.
                            error.value = ctx.getString(R.string.delete_err_pw)
                            // Returns before sending is set, so the button stays enabled for
                            // another try.
                            return@TextButton
                        }
                        sending.value = true
                        scope.launch {
                            try {
                                api.requestAccountDelete(password.value)
                                sent.value = true
                            } catch (e: ApiException) {
                                // An ApiException leaves sent false, so the form stays visible
                                // with the translated error under the password field.
                                error.value = errText(ctx, e.code, e.message)
                            } finally {
                                // Runs after both success and failure, re-enabling the submit
                                // button once the request ends.
                                sending.value = false
                            }
                        }
                    },
                    enabled = !sending.value,
                    modifier = Modifier.testTag("deleteSubmit"),
                ) { AccountDeleteDialogLabel(sending) }
            }
        },
        dismissButton = {
            if (!sent.value) TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) }
        },
    )
}
