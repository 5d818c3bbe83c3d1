package de.jw69.todo

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/**
 * Save button for the list editor: the trimmed name must be 1 to 120 characters.
 */
@Composable
private fun ListEditorDialogConfirm(nameError: String, onSave: (String, String, String?) -> Unit,
    name: MutableState<String>, error: MutableState<String>, color: MutableState<String>, icon: MutableState<String?>) {
    // A blank or too-long name only sets the error; otherwise the trimmed name is saved, e.g. "
    // Shopping " becomes "Shopping".
    TextButton(onClick = {
        if (name.value.trim().length < 1 || name.value.trim().length > 120) error.value = nameError
        else onSave(name.value.trim(), color.value, icon.value)
    }) { Text(stringResource(R.string.save)) }
}
