package de.jw69.todo

import androidx.compose.material3.DrawerState

/** Closes the lists drawer. */
internal suspend fun ListsScreenCloseDrawer1(drawerState: DrawerState) {
    // Suspends until the drawer has finished closing.
    drawerState.close()
}
