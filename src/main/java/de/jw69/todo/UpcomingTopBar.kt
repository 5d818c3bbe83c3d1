/*
 * Draws the Upcoming app bar, handing back navigation to the caller's onBack lambda and manual
 * sync to the SyncManager.
 */
package de.jw69.todo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

/**
 * Top bar for the Upcoming screen: a back button and a manual-sync action.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class UpcomingTopBar(
    private val onBack: () -> Unit,
    private val sync: SyncManager,
) {
    /**
     * Declared as an operator so an instance is called like a composable function, as in
     * UpcomingTopBar(onBack, sync)().
     */
    @Composable
    operator fun invoke() {
        // TopAppBar is experimental in Material 3, hence the opt-in on the class.
        TopAppBar(
            title = { Text(stringResource(R.string.upcoming_title)) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // The auto-mirrored arrow flips in right-to-left layouts.
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.back))
                }
            },
            actions = {
                val onSync = remember(sync) { { sync.requestSync() } }
                IconButton(onClick = onSync) {
                    // The sync lambda is remembered per SyncManager, so recomposition reuses it; a
                    // tap only calls requestSync and waits for no result.
                    Icon(Icons.Outlined.Sync, contentDescription = stringResource(R.string.sync))
                }
            },
        )
    }
}
