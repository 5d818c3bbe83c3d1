/*
 * Shows the tasks screen's snackbars by hosting the given SnackbarHostState.
 */
package de.jw69.todo

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun TasksScreenSnackbar(snackbarState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarState)
}
