/*
 * Shows a dialog that creates or edits a list's name, colour and icon, and checks the name before
 * handing the choices to the caller. The dialog keeps the name, the error text, the colour hex
 * string and the optional icon in remembered state. The private confirm button reads these, checks
 * the trimmed name length, and either calls onSave or sets the error. The icon grid is built from
 * fixed-pitch rows in a scroll box three rows tall. On first composition,
 * ListEditorDialogScrollToIcon scrolls that box to the preselected icon, using the same column
 * count and pitch.
 */
package de.jw69.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Checks on click that the trimmed name is 1 to 120 characters: "   " trims to length 0 and sets
 * the error, while "  Groceries " is saved as "Groceries". The caller picks the error text, so
 * blank and too-long names can show different messages.
 */
@Composable
private fun ListEditorDialogConfirm(nameError: String, onSave: (String, String, String?) -> Unit,
    name: MutableState<String>, error: MutableState<String>, color: MutableState<String>, icon: MutableState<String?>) {
    TextButton(onClick = {
        if (name.value.trim().length < 1 || name.value.trim().length > 120) error.value = nameError
        else onSave(name.value.trim(), color.value, icon.value)
    }) { Text(stringResource(R.string.save)) }
}

/** Icons offered for a list, in grid order after the "no icon" cell. */
internal val LIST_ICONS = listOf(
    "\uD83D\uDCCB", "\uD83D\uDED2", "\uD83C\uDFE0", "\uD83D\uDCBC", "\uD83D\uDCC5", "\uD83D\uDC4B",
    "\uD83C\uDF89", "\u2708\uFE0F", "\uD83D\uDCDA", "\uD83D\uDCA1", "\uD83C\uDF81", "\uD83C\uDFC3",
    "\uD83C\uDF7D\uFE0F", "\uD83D\uDC36", "\uD83D\uDE97", "\uD83D\uDCB0", "\uD83D\uDEE0\uFE0F", "\uD83C\uDFB5",
    "\uD83C\uDF31", "\u2764\uFE0F", "\u2B50", "\uD83E\uDDF9", "\uD83D\uDC8A", "\uD83C\uDF93",
)

/** Colours offered for a list. */
internal val LIST_COLORS = listOf("#4A90D9", "#2E9E5B", "#D9534F", "#8E5BD9", "#F0AD4E", "#17A2B8", "#E83E8C", "#6C757D")

/**
 * Used both to chunk the grid and to work out the initial scroll, so the two agree on which row an
 * icon sits in.
 */
private const val ICON_COLUMNS = 6
/**
 * Each cell is this size, so it is also the row height for scrolling, and the grid box shows
 * exactly three rows (ICON_PITCH * 3).
 */
private val ICON_PITCH = 44.dp

/**
 * Create or edit a list: name, colour and icon. [onDelete] adds a delete button (edit only);
 * [onSave] gets the trimmed name, the colour and the icon (null: none).
 */
@Composable
internal fun ListEditorDialog(
    title: String,
    initialName: String,
    initialColor: String?,
    initialIcon: String?,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: (String, String?, String?) -> Unit,
) {
    val name = remember { mutableStateOf(initialName) }
    val error = remember { mutableStateOf("") }
    // A list with no stored colour starts on the first palette entry, so onSave always receives a
    // colour.
    val color = remember { mutableStateOf(initialColor ?: LIST_COLORS.first()) }
    val icon = remember { mutableStateOf(initialIcon) }
    val gridState = rememberScrollState()
    // Converted to pixels because ScrollState.scrollTo takes pixel offsets.
    val pitchPx = with(LocalDensity.current) { ICON_PITCH.roundToPx() }
    // Keyed on Unit, so it runs once when the dialog appears, not on later picks. The target row
    // is (index + 1) / columns because the no-icon cell holds position 0; for example icon index 6
    // is cell 7, row 1, one pitch down.
    LaunchedEffect(Unit) { ListEditorDialogScrollToIcon(gridState, ICON_COLUMNS, pitchPx, icon) }
    // Worked out again on each composition from the current name, so the confirm button gets the
    // "required" text for a blank name and the general name error otherwise.
    val nameError = stringResource(if (name.value.isBlank()) R.string.lists_name_required else R.string.lists_name_error)
    // parseColor throws on a string that is not a valid colour; runCatching then falls back to
    // Ink500 for the no-icon dot.
    val tint = runCatching { Color(android.graphics.Color.parseColor(color.value)) }.getOrDefault(Ink500)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Editing clears the error; the name is checked again only when Save is pressed.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it; error.value = "" },
                    label = { Text(stringResource(R.string.lists_name)) },
                    singleLine = true,
                    isError = error.value.isNotEmpty(),
                    supportingText = if (error.value.isNotEmpty()) { { Text(error.value) } } else null,
                    modifier = Modifier.fillMaxWidth().testTag("listName"),
                )
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.lists_color), style = MaterialTheme.typography.labelLarge)
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                    // The selected swatch gets a 3 dp border by exact string match, so a stored
                    // colour that is not in LIST_COLORS, or differs in letter case, shows no
                    // swatch selected.
                    LIST_COLORS.forEach { c ->
                        Box(
                            Modifier
                                .padding(end = 8.dp)
                                .size(32.dp)
                                .background(Color(android.graphics.Color.parseColor(c)), CircleShape)
                                .border(if (c == color.value) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                .clickable { color.value = c }
                                .testTag("color-$c"),
                        )
                    }
                }
                Text(stringResource(R.string.lists_icon), style = MaterialTheme.typography.labelLarge)
                val defaultLabel = stringResource(R.string.lists_icon_default)
                // With null in front, the 25 cells in rows of six make five rows, the last holding
                // one cell, so the three-row box scrolls.
                Column(Modifier.height(ICON_PITCH * 3).verticalScroll(gridState)) {
                    // The first cell means no icon; the list then shows its colour dot.
                    (listOf<String?>(null) + LIST_ICONS).chunked(ICON_COLUMNS).forEach { cells ->
                        Row {
                            cells.forEach { ic ->
                                Box(
                                    Modifier
                                        .size(ICON_PITCH)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (ic == icon.value) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                                        .clickable { icon.value = ic }
                                        .testTag("icon-${ic ?: "none"}"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The no-icon cell has no text, so its tinted dot carries a
                                    // content description for accessibility.
                                    if (ic != null) Text(ic, style = MaterialTheme.typography.titleLarge)
                                    else Box(Modifier.size(14.dp).background(tint, CircleShape).semantics { contentDescription = defaultLabel })
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { ListEditorDialogConfirm(nameError, onSave, name, error, color, icon) },
        dismissButton = {
            Row {
                // A delete button appears only when the caller passes onDelete, so the create form
                // shows just Cancel.
                if (onDelete != null) {
                    TextButton(onClick = onDelete, modifier = Modifier.testTag("listDelete")) { Text(stringResource(R.string.dlg_delete)) }
                }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) }
            }
        },
    )
}
