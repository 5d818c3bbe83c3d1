/*
 * Draws the tasks screen's bottom bar in one of two modes. For a viewer it shows only a read-only
 * notice. Otherwise it shows a quick-add text field, chips for a pending due date and reminder,
 * and buttons to set them. The draft title, due and reminder live in MutableState objects owned by
 * the caller: this composable reads them to choose what to show and writes them when the user
 * types or clears a value. Pressing the keyboard's Done action hands all of them, with the store,
 * list and sync objects, to addTask.
 */
package de.jw69.todo

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * viewer picks the branch. The three draft states are read during composition, so changing any of
 * them recomposes the bar and adds or removes the matching chip and button label. store, list and
 * sync are not used for drawing; they are only forwarded to addTask.
 */
@Composable
internal fun TasksScreenBottomBar(
    viewer: Boolean,
    store: LocalStore,
    list: TaskList,
    sync: SyncManager,
    newTitle: MutableState<String>,
    newDue: MutableState<String?>,
    newReminder: MutableState<String?>,
    context: Context,
    pickDueForNew: MutableState<Boolean>,
) {
    // The viewer branch has no inputs, so none of the draft states or pickDueForNew can change
    // from here.
    if (viewer) {
        // Here the insets padding sits in the Surface's own modifier, so the surface is laid out
        // above the keyboard and gesture bar rather than reaching behind them.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                // The ime insets keep the bar above the keyboard when it opens; the
                // navigationBars padding keeps it clear of the gesture bar when the
                // keyboard is closed.
                .windowInsetsPadding(WindowInsets.ime)
                .windowInsetsPadding(
                    WindowInsets.navigationBars.only(WindowInsetsSides.Bottom),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                stringResource(R.string.viewer_readonly),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else {
        // Unlike the viewer branch, the insets padding goes on the inner Column, so this elevated
        // surface reaches down behind the keyboard or gesture area while its content stays above
        // them.
        Surface(
            tonalElevation = 3.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    // See the viewer branch above.
                    .windowInsetsPadding(WindowInsets.ime)
                    .windowInsetsPadding(
                        WindowInsets.navigationBars.only(WindowInsetsSides.Bottom),
                    )
                    // Tighter inner padding so quick-add reads as one accessory bar.
                    .padding(start = 12.dp, end = 12.dp, top = 2.dp, bottom = 4.dp)
                    .testTag("quickAddBar"),
            ) {
                // The field is single-line and shows the caller's newTitle state, which is updated
                // on every keystroke. Done calls addTask with viewer, which is always false in
                // this branch, and the three draft states; this lambda itself clears nothing.
                TextField(
                    value = newTitle.value,
                    onValueChange = { newTitle.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("quickAdd"),
                    placeholder = { Text(stringResource(R.string.addPlaceholder)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        addTask(viewer, store, list, sync, newTitle, newDue, newReminder)
                    }),
                    // Transparent container inside the accessory bar.
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                    ),
                )

                // Flag chips: each scheduled value appears with an × to clear it,
                // so Due and Reminder can be changed or removed independently.
                newDue.value?.let { epoch ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                    ) {
                        // End padding is 0 dp so the close button sits flush against the chip's
                        // right edge.
                        Row(
                            modifier = Modifier.padding(start = 8.dp, end = 0.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Outlined.DateRange, contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Text(
                                context.formatLocalDate(epoch),
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(start = 4.dp, end = 2.dp),
                            )
                            // Clearing only sets newDue to null. On recomposition this chip
                            // disappears and the Due button label drops its date.
                            IconButton(
                                onClick = { newDue.value = null },
                                modifier = Modifier
                                    .size(28.dp)
                                    .testTag("qaClearDue"),
                            ) {
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = stringResource(R.string.removeDueDate),
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    }
                }
                // The reminder chip has the same layout as the due chip but uses the tertiary
                // colour. It appears only while newReminder is non-null, and its value is
                // formatted with formatDateTime rather than formatLocalDate.
                newReminder.value?.let { epoch ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.tertiaryContainer,
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
                    ) {
                        Row(
                            modifier = Modifier.padding(start = 8.dp, end = 0.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Outlined.Notifications,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Text(
                                formatDateTime(epoch),
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(start = 4.dp, end = 2.dp),
                            )
                            // Sets only newReminder to null; newDue is left as it is.
                            IconButton(
                                onClick = { newReminder.value = null },
                                modifier = Modifier
                                    .size(28.dp)
                                    .testTag("qaClearReminder"),
                            ) {
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = stringResource(R.string.removeReminder),
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    }
                }

                // Text buttons (not icons) telegraph the tap targets; an active
                // flag shows its value on its button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping only sets pickDueForNew to true. This composable never resets the
                    // flag and shows no picker itself, so the caller has to react to it.
                    TextButton(
                        onClick = { pickDueForNew.value = true },
                        modifier = Modifier.testTag("qaDue"),
                    ) {
                        // With a due value set, the label reads the Due string, a colon and the
                        // formatted date; with null it is the Due string alone. So the button and
                        // the chip above both show the same pending date.
                        val dueLabel = newDue.value?.let {
                            stringResource(R.string.due) + ": " + LocalContext.current.formatLocalDate(it)
                        } ?: stringResource(R.string.due)
                        Icon(
                            Icons.Outlined.DateRange, contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Text(dueLabel, modifier = Modifier.padding(start = 4.dp))
                    }
                    // Unlike Due, the Reminder button raises no picker flag; toggleQuickReminder
                    // receives both newReminder and newDue directly.
                    TextButton(
                        onClick = { toggleQuickReminder(newReminder, newDue) },
                        modifier = Modifier.testTag("qaReminder"),
                    ) {
                        // Built the same way as the Due label, but formatted with formatDateTime.
                        val remLabel = newReminder.value?.let {
                            stringResource(R.string.remind) + ": " + formatDateTime(it)
                        } ?: stringResource(R.string.remind)
                        Icon(
                            Icons.Outlined.Notifications, contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Text(remLabel, modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
        }
    }
}
