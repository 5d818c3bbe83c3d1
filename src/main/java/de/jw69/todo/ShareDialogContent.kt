/*
 * Renders the body of a list-sharing dialog as one scrolling Compose column that shows either a
 * removal confirmation or the normal sharing view. All state lives in MutableState holders owned
 * by the caller. Clicks here only write those holders or launch Api calls on the given scope, and
 * recomposition redraws the column from them. The askRemove holder picks the branch. The busy
 * holder keeps a second network request from starting while one is running: each click that starts
 * a call checks it, sets it, and passes it on to the Api method.
 */
package de.jw69.todo

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dialog-Inhalt (Offline-Hinweis, Eigentuemer, Freigabe-Link, Teilhaberliste,
// Berechtigung, Entfernen-Bestaetigung).
private class ShareDialogContent(
    private val synced: Boolean,
    private val api: Api,
    private val scope: CoroutineScope,
    private val list: TaskList,
    private val context: Context,
    private val onMessage: (String) -> Unit,
    private val askRemove: MutableState<Pair<String, String>?>,
    private val busy: MutableState<Boolean>,
    private val shares: MutableState<List<Share>?>,
    private val linkEditor: MutableState<Boolean>,
    private val linkExpiry: MutableState<String?>,
    private val linkUrl: MutableState<String?>,
    private val existingExpiry: MutableState<String?>,
) {
    /**
     * Being an invoke operator, an instance is drawn by calling it like a composable function, as
     * in content().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When askRemove holds a pair of user id and label, only the confirmation is shown.
            // The Row returns Unit, which is not null, so the elvis run branch below renders the
            // normal view only while askRemove is null.
            askRemove.value?.let { pair ->
                Text(stringResource(R.string.share_remove_confirm_title), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // The second element is the label the delete button stored: the display name, or
                // the user id when the name is blank.
                Text(stringResource(R.string.share_remove_confirm_text, pair.second))
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel only clears the pair, which returns the column to the normal view
                    // without any request.
                    TextButton(onClick = { askRemove.value = null }, modifier = Modifier.testTag("cancelRemoveShare")) {
                        Text(stringResource(R.string.cancel))
                    }
                    // The pair is cleared before the busy check, so the confirmation always
                    // closes. If a request is already running, nothing is removed.
                    TextButton(
                        onClick = {
                            askRemove.value = null
                            if (!busy.value) {
                                // Busy is set synchronously before launching, so a second tap in
                                // the same frame sees true and does nothing.
                                busy.value = true
                                scope.launch {
                                    // The full pair is passed along with the shares and busy
                                    // holders, so the Api method itself can update the list and
                                    // the flag.
                                    api.removeShare(list, pair, onMessage, context, shares, busy)
                                }
                            }
                        },
                        modifier = Modifier.testTag("confirmRemoveShare"),
                    ) { Text(stringResource(R.string.share_remove)) }
                }
            } ?: run {
                // The value is read once, so the loading, empty and list cases below all judge the
                // same snapshot.
                val shareList = shares.value
                // Offline only adds a notice. The owner row and the share list still render, and
                // only the link section is hidden.
                if (!synced) {
                    Text(stringResource(R.string.share_offline), modifier = Modifier.testTag("shareOffline"))
                }
                // Eigentuemer zuerst, aus dem angemeldeten Nutzer.
                val owner = api.user?.email.orEmpty()
                Text(stringResource(R.string.share_owner_row, owner))
                // Freigabe-Link nur bei synchronisierter Liste.
                if (synced) {
                    Text(
                        stringResource(R.string.share_link_note),
                        modifier = Modifier.testTag("shareLinkNote"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.share_link_role), style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(2.dp))
                    // Both radio buttons are bound to one boolean, true for editor and false for
                    // viewer, so exactly one of them is ever selected.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = linkEditor.value,
                            onClick = { linkEditor.value = true },
                            modifier = Modifier.testTag("shareLinkRoleEditor"),
                        )
                        Text(stringResource(R.string.share_link_editor))
                        Spacer(Modifier.width(16.dp))
                        RadioButton(
                            selected = !linkEditor.value,
                            onClick = { linkEditor.value = false },
                            modifier = Modifier.testTag("shareLinkRoleViewer"),
                        )
                        Text(stringResource(R.string.share_link_viewer))
                    }
                    Spacer(Modifier.height(8.dp))
                    // The final false marks a fresh link, and the rotate button passes true
                    // instead. This button is disabled while busy is true.
                    Button(
                        onClick = {
                            createLink(synced, scope, busy, api, list, onMessage, context, linkEditor, linkExpiry, linkUrl, existingExpiry, false)
                        },
                        modifier = Modifier.fillMaxWidth().testTag("shareInvite"),
                        enabled = !busy.value,
                    ) {
                        Text(stringResource(R.string.share_link_generate))
                    }
                    // Frisch erzeugter Link: Ablauf anzeigen, neu versenden.
                    linkUrl.value?.let { url ->
                        Text(url, modifier = Modifier.testTag("shareLinkUrl"), style = MaterialTheme.typography.bodySmall)
                        // A missing expiry is passed to shareLinkExpiryLabel as an empty string
                        // rather than skipping the line.
                        Text(
                            stringResource(R.string.share_link_expiry, shareLinkExpiryLabel(linkExpiry.value ?: "")),
                            modifier = Modifier.testTag("shareLinkExpiry"),
                        )
                        // Resend reuses the URL already shown instead of requesting a new link.
                        TextButton(onClick = { sendLink(context, url) }, modifier = Modifier.testTag("shareLinkResend")) {
                            Text(stringResource(R.string.share_link_resend))
                        }
                    }
                    // Bereits existierender Link: Hinweis + Rotieren.
                    existingExpiry.value?.let { ex ->
                        Text(
                            stringResource(R.string.share_link_exists, shareLinkExpiryLabel(ex)),
                            modifier = Modifier.testTag("shareLinkExisting"),
                        )
                        // Rotate makes the same createLink call with true as the last argument.
                        // Unlike the generate button, it stays enabled while busy.
                        TextButton(
                            onClick = {
                                createLink(synced, scope, busy, api, list, onMessage, context, linkEditor, linkExpiry, linkUrl, existingExpiry, true)
                            },
                            modifier = Modifier.testTag("shareLinkRotate"),
                        ) { Text(stringResource(R.string.share_link_rotate)) }
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // Null means the shares are not loaded yet, which is kept apart from an empty
                // list.
                if (shareList == null) {
                    Text(stringResource(R.string.share_loading))
                } else if (shareList.isEmpty()) {
                    Text(stringResource(R.string.share_no_shares), modifier = Modifier.testTag("shareEmpty"))
                } else {
                    for (share in shareList) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A blank display name falls back to the user id. For example, a
                            // displayName of " " with a userId of "u1" shows "u1".
                            val label = share.displayName.takeUnless { it.isBlank() } ?: share.userId
                            Text(label, modifier = Modifier.weight(1f))
                            // Nur Zeilen mit Benutzer-ID bekommen Aktionen.
                            share.userId.takeUnless { it.isBlank() }?.let { shareUserId ->
                                TextButton(
                                    onClick = {
                                        if (!busy.value) {
                                            // This uses the same guard as removal: the tap is
                                            // ignored while busy, otherwise busy is set before the
                                            // coroutine starts.
                                            busy.value = true
                                            scope.launch {
                                                // The whole share is passed along with its id, so
                                                // the Api method has the current permission to work
                                                // from.
                                                api.updatePermission(list, shareUserId, share, onMessage, context, shares, busy)
                                            }
                                        }
                                    },
                                    modifier = Modifier.testTag("sharePerm-$shareUserId"),
                                    enabled = true,
                                ) {
                                    // Only the exact string "editor" shows the can-edit label. Any
                                    // other value, such as "Editor" or "owner", shows can-view.
                                    Text(stringResource(if (share.permission == "editor") R.string.share_can_edit else R.string.share_can_view))
                                }
                                // Delete makes no request. It stores the id and label in
                                // askRemove, and the next recomposition switches the column to the
                                // confirmation branch. The tap is ignored while busy.
                                IconButton(
                                    onClick = {
                                        if (!busy.value) {
                                            // Entfernen erst nach Bestaetigung.
                                            askRemove.value = shareUserId to share.displayName.ifBlank { share.userId }
                                        }
                                    },
                                    modifier = Modifier.testTag("shareRemove-$shareUserId"),
                                ) { Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.share_remove)) }
                            }
                        }
                    }
                }
            }
        }
    }
}
