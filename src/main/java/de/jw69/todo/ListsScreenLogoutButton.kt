/*
 * Asks the user to confirm signing out, driven by a showLogout flag the caller owns. Confirming,
 * cancelling and dismissing all set the flag to false. Only confirming also launches
 * ListsScreenLogout in the passed scope, which logs out at the API and then resets AppState.
 */
package de.jw69.todo

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ListsScreenLogoutButton(scope: CoroutineScope, api: Api, showLogout: MutableState<Boolean>) {
    // The dialog is hidden before the coroutine starts, and the scope is the caller's, so the
    // logout is not tied to this dialog's composition.
    TextButton(onClick = { showLogout.value = false; scope.launch { ListsScreenLogout(api) } }, modifier = Modifier.testTag("confirmLogout")) {
        Text(stringResource(R.string.logout))
    }
}

/** Sign-out confirmation; confirming signs out through [ListsScreenLogoutButton]. */
@Composable
internal fun LogoutDialog(scope: CoroutineScope, api: Api, showLogout: MutableState<Boolean>) {
    AlertDialog(
        onDismissRequest = { showLogout.value = false },
        confirmButton = { ListsScreenLogoutButton(scope, api, showLogout) },
        dismissButton = {
            TextButton(onClick = { showLogout.value = false }) { Text(stringResource(R.string.dialog_cancel)) }
        },
        title = { Text(stringResource(R.string.logout_confirm_title)) },
        text = { Text(stringResource(R.string.logout_confirm_text)) },
    )
}
