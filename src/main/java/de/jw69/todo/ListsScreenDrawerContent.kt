/*
 * Builds the lists screen's navigation drawer and the actions behind its entries.
 * ListsScreenDrawerContent holds the screen's shared states and passes MainDrawerContent one click
 * handler per entry. Each handler launches a drawer close on the given scope and, without waiting
 * for it, either sets a caller-owned dialog flag to true or starts runExport. runExport fetches
 * the CSV in a coroutine, writes it to the cache on the IO dispatcher, opens a share chooser and
 * reports the outcome in a snackbar, with exportingState blocking overlapping runs.
 */
package de.jw69.todo

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
) {
    /**
     * Called with the drawer sheet's ColumnScope as drawer content; the column receiver is not
     * used.
     */
    @Composable
    fun  invoke(columnScope: ColumnScope) {
                    // bugCanState is read during composition, so a change to it recomposes the
                    // drawer and adds or removes the bug-report entry.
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

    /**
     * The drawer close is launched but not awaited, so the export starts at once while the drawer
     * is still animating shut.
     */
    private fun exportAction(
        scope: CoroutineScope,
        drawerState: DrawerState,
        exportingState: MutableState<Boolean>,
        api: Api,
        ctx: Context,
        snackbarState: SnackbarHostState,
    ) {
        scope.launch { drawerState.close() }
        runExport(scope, exportingState, api, ctx, snackbarState)
    }

    /**
     * The same pattern holds here and in the four actions below: the close is launched without
     * waiting, and the flag is set to true right away, so the dialog can appear while the drawer
     * slides shut.
     */
    private fun bugReportAction(
        scope: CoroutineScope,
        drawerState: DrawerState,
        showBugReportState: MutableState<Boolean>,
    ) {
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
        showDeleteAccountState: MutableState<Boolean>,
    ) {
        scope.launch { drawerState.close() }
        setShowDeleteAccount(showDeleteAccountState, true)
    }
}

/** Whether the bug-report entry is offered, as the server last said. */
internal fun readBugCan(bugCan: MutableState<Boolean>): Boolean = bugCan.value

/**
 * Each setter writes straight into the caller's state, so every composable reading that state
 * recomposes.
 */
internal fun setShowBugReport(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowAbout(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowLanguage(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowLogout(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowDeleteAccount(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * CSV export: fetches it, writes it to cacheDir/exports and offers it to other apps; a snackbar
 * says when it is done or why it failed. A second tap while one runs does nothing.
 */
internal fun runExport(
    scope: CoroutineScope,
    exportingState: MutableState<Boolean>,
    api: Api,
    ctx: Context,
    snackbarState: SnackbarHostState,
) {
    // The flag is set before the launch, so a second call that arrives before the coroutine runs
    // already sees true and returns.
    if (exportingState.value) return
    exportingState.value = true
    scope.launch {
        // message takes the value of whichever branch finishes: the success text or an error text.
        val message = try {
            val export = api.exportCsv()
            // An existing file with the same name is overwritten. For a server name "a/b/list.csv"
            // the file is cacheDir/exports/list.csv.
            val file = withContext(Dispatchers.IO) {
                // Only the name part of the server's file name is used.
                File(File(ctx.cacheDir, "exports").apply { mkdirs() }, File(export.fileName).name)
                    .apply { writeBytes(export.bytes) }
            }
            // getUriForFile needs a FileProvider declared with the authority packageName +
            // ".fileprovider" whose paths cover cacheDir/exports; otherwise it throws
            // IllegalArgumentException.
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val chooser = Intent.createChooser(send, ctx.getString(R.string.export_share_title))
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, while
            // an Activity context does not.
            if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(chooser)
            // Success is reported once the chooser is started, not when the user finishes sharing.
            ctx.getString(R.string.export_done)
        } catch (e: ApiException) {
            // Server errors keep their own code, while file errors below use the fixed code
            // "EXPORT" and an empty message when none is given.
            errText(ctx, e.code, e.message)
        } catch (e: IOException) {
            errText(ctx, "EXPORT", e.message ?: "")
        } finally {
            // The flag is cleared before the snackbar is shown, so a new export can start while
            // the snackbar is still visible.
            exportingState.value = false
        }
        // showSnackbar suspends until the snackbar is dismissed, which is why it runs after the
        // finally block.
        snackbarState.showSnackbar(message)
    }
}

/** The drawer: the signed-in user, then export, bug report (when offered), about, language, sign-out and account deletion. */
@Composable
internal fun MainDrawerContent(
    user: User?,
    bugCanFeature: Boolean,
    onExportClick: () -> Unit,
    onBugReportClick: () -> Unit,
    onAboutClick: () -> Unit,
    onLanguageClick: () -> Unit,
    onLogoutClick: () -> Unit,
    onDeleteAccountClick: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 20.dp)) {
        Text(stringResource(R.string.drawer_account), style = MaterialTheme.typography.labelMedium)
        // With no signed-in user, only the account heading is shown.
        if (user != null) {
            Text(user.displayName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("drawerUser"))
            Text(user.email, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    HorizontalDivider()
    // This is a local helper for the plain entries; selected is always false because each entry
    // triggers an action rather than marking a current destination.
    @Composable
    fun Entry(label: Int, tag: String, onClick: () -> Unit) = NavigationDrawerItem(
        label = { Text(stringResource(label)) },
        selected = false,
        onClick = onClick,
        modifier = Modifier.testTag(tag),
    )
    // The test tags let UI tests find each entry by name.
    Entry(R.string.export_action, "exportAction", onExportClick)
    // The bug-report entry is present only while bugCanFeature is true, so the entries below move
    // up one place when it is false.
    if (bugCanFeature) Entry(R.string.bug_action, "bugReportAction", onBugReportClick)
    Entry(R.string.about_action, "aboutAction", onAboutClick)
    // The language entry is drawn by LanguageMenuItem rather than Entry, but it receives the same
    // kind of click handler.
    LanguageMenuItem(onLanguageClick)
    Entry(R.string.common_logout, "logoutAction", onLogoutClick)
    Entry(R.string.delete_account_action, "deleteAccountAction", onDeleteAccountClick)
}
