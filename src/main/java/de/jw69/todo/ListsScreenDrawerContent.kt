package de.jw69.todo

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Drawer sheet content of the lists screen: every entry closes the drawer and then starts its action.
class ListsScreenDrawerContent(
    private val api: Api,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val ctx: Context,
    private val bugCanState: MutableState<Boolean>,
    private val exportingState: MutableState<Boolean>,
    private val snackbarState: SnackbarHostState,
    private val showBugReportState: MutableState<Boolean>,
    private val showAboutState: MutableState<Boolean>,
    private val showLanguageState: MutableState<Boolean>,
    private val showLogoutState: MutableState<Boolean>,
    private val showDeleteAccountState: MutableState<Boolean>,
) : @Composable (ColumnScope.() -> Unit) {
    /**
     * Implementing the composable lambda type lets this object be passed wherever ColumnScope
     * drawer content is expected; the column receiver is not used.
     */
    @Composable
    override fun  invoke(columnScope: ColumnScope) {
                    // Each click handler reads the constructor values, so every entry acts on the
                    // same scope, drawer and state holders.
                    MainDrawerContent(
                        user = api.user,
                        bugCanFeature = readBugCan(bugCanState),
                        onExportClick = { this.exportAction(scope, drawerState, exportingState, api, ctx, snackbarState) },
                        onBugReportClick = { this.bugReportAction(scope, drawerState, showBugReportState) },
                        onAboutClick = { this.aboutAction(scope, drawerState, showAboutState) },
                        onLanguageClick = { this.languageAction(scope, drawerState, showLanguageState) },
                        onLogoutClick = { this.logoutAction(scope, drawerState, showLogoutState) },
                        onDeleteAccountClick = { this.deleteAccountAction(scope, drawerState, showDeleteAccountState) },
                    )
    }

    private fun exportAction(
        scope: CoroutineScope,
        drawerState: DrawerState,
        exportingState: MutableState<Boolean>,
        api: Api,
        ctx: Context,
        snackbarState: SnackbarHostState,
    ) {
        // The close is launched and not awaited, so the export starts while the drawer is still
        // animating shut rather than after it has closed.
        scope.launch { drawerState.close() }
        // This runs in the same click, right after the close is launched; the drawer state does
        // not delay it.
        runExport(scope, exportingState, api, ctx, snackbarState)
    }

    private fun bugReportAction(
        scope: CoroutineScope,
        drawerState: DrawerState,
        showBugReportState: MutableState<Boolean>,
    ) {
        // Same pattern in every entry below: start closing, then set the flag at once, so its
        // effect can appear while the drawer closes.
        scope.launch { drawerState.close() }
        setShowBugReport(showBugReportState, true)
    }

    private fun aboutAction(
        scope: CoroutineScope,
        drawerState: DrawerState,
        showAboutState: MutableState<Boolean>,
    ) {
        scope.launch { drawerState.close() }
        setShowAbout(showAboutState, true)
    }

    private fun languageAction(
        scope: CoroutineScope,
        drawerState: DrawerState,
        showLanguageState: MutableState<Boolean>,
    ) {
        scope.launch { drawerState.close() }
        setShowLanguage(showLanguageState, true)
    }

    private fun logoutAction(
        scope: CoroutineScope,
        drawerState: DrawerState,
        showLogoutState: MutableState<Boolean>,
    ) {
        scope.launch { drawerState.close() }
        setShowLogout(showLogoutState, true)
    }

    private fun deleteAccountAction(
        scope: CoroutineScope,
        drawerState: DrawerState,
        showDeleteAccountState: androidx.compose.runtime.MutableState<Boolean>,
    ) {
        scope.launch { drawerState.close() }
        setShowDeleteAccount(showDeleteAccountState, true)
    }
}
