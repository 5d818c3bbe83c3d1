package de.jw69.todo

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
    // Hides the confirm dialog before the logout starts, so the dialog does not wait for the
    // server.
    TextButton(onClick = { showLogout.value = false; scope.launch { ListsScreenLogout(api) } }, modifier = Modifier.testTag("confirmLogout")) {
        Text(stringResource(R.string.logout))
    }
}
