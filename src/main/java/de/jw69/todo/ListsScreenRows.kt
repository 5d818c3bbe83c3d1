/*
 * Draws the row kinds of the lists screen, plus the helpers the screen uses to sort and decorate
 * them. rowPos and rowLabel give one ordering over group headers, empty-group cells and list rows,
 * which share a position numbering, with ties broken by lowercase name. List rows and group
 * headers each take an optional pointer-input block, so the caller can hook a DragSession
 * long-press drag into them. dragAffordance dims handles while any drag of that session runs. Each
 * group header keeps its own menu and delete-confirmation state, and a delete runs only after
 * confirmation.
 */
package de.jw69.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.rounded.DragIndicator
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Warm band of a group (gradient from low to high) and the ink of drag handles.
internal val HeatLow = Color(0x1FFF9F43)
/**
 * HeatHigh also outlines the cells a list can be dropped into and a group header marked as drop
 * target.
 */
internal val HeatHigh = Color(0x66FF7A1A)
/**
 * Ink500 is also the fallback colour of a list's dot when the list has no colour or its colour
 * cannot be parsed.
 */
internal val Ink500 = Color(0xFF6B7280)

/** Stable id of a row, as its LazyColumn key. */
internal fun rowId(row: MainRow): String = row.key

/** Position of a row; groups and lists share one numbering. */
internal fun rowPos(row: MainRow): Int = when (row) {
    is MainGroup -> row.group.pos
    is MainGroupEmpty -> row.group.pos
    is MainListRow -> row.list.pos
}

/** Tie-breaker after the position: the name, case-insensitive like the store's order. */
internal fun rowLabel(row: MainRow): String = when (row) {
    is MainGroup -> row.group.name
    is MainGroupEmpty -> row.group.name
    is MainListRow -> row.list.name
}.lowercase()

/** Drag handle look: dimmed while it cannot start a drag. */
internal fun Modifier.dragAffordance(drag: DragSession.RowDrag, enabled: Boolean): Modifier =
    alpha(if (enabled && !drag.active) 1f else 0.38f)

/** Marks a cell a dragged list can be dropped into. */
internal fun Modifier.dragContainer(color: Color): Modifier =
    border(1.dp, HeatHigh, RoundedCornerShape(12.dp)).background(color, RoundedCornerShape(12.dp))

/** The pinned Upcoming row with the number of open tasks that have a due date. */
@Composable
internal fun UpcomingPinnedRow(count: Int, onOpen: () -> Unit) {
    // Surface with onClick makes the whole card a single tap target with its own ripple.
    Surface(
        onClick = onOpen,
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 2.dp,
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 8.dp).testTag("upcomingRow"),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Event, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the title take the free width, which pushes the count to the
            // trailing edge.
            Text(stringResource(R.string.lists_upcoming), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            CountText(count)
        }
    }
}

/**
 * A count of 0 or less draws nothing, so rows without open tasks show no number.
 */
@Composable
private fun CountText(count: Int) {
    if (count > 0) Text(count.toString(), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * One list row: icon or colour dot, name, owner and role of a shared list, shared badge, open
 * count and the drag handle. [foreign] is whether someone else owns the list (null: from the
 * signed-in user); [shared] whether the list has shares. A drag runs through [beginInScope].
 */
@Composable
internal fun ListsScreenListRow(
    list: TaskList,
    count: Int,
    foreign: Boolean? = null,
    shared: Boolean,
    modifier: Modifier = Modifier,
    indented: Boolean = false,
    enabled: Boolean = true,
    beginInScope: (suspend PointerInputScope.() -> Unit)? = null,
    dragDot: (@Composable () -> Unit)? = null,
    store: LocalStore = AppState.store,
    api: Api = AppState.api,
    onClick: () -> Unit,
) {
    // me is null when nobody is signed in. Without an explicit foreign flag, the list then counts
    // as foreign whenever its ownerId is not null.
    val me = api.user?.id
    val isForeign = foreign ?: (list.ownerId != me)
    val changes by store.changes.collectAsState()
    // Own lists with shares are the owner's; a foreign list shows the permission of the user's share.
    val role = remember(changes, list.id, isForeign, shared) {
        // A foreign list shows editor only if the user's own share has permission "editor". Any
        // other share, or no share found, shows viewer.
        when {
            isForeign -> if (store.sharesFor(list.id).any { it.userId == me && it.permission == "editor" })
                R.string.lists_role_editor else R.string.lists_role_viewer
            // An own list with shares is labelled owner, and an own list without shares gets no
            // role line.
            shared -> R.string.lists_role_owner
            else -> null
        }
    }
    // parseColor throws on a string it cannot read. runCatching turns that into null, and the dot
    // then uses Ink500.
    val tint = list.color?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
    // The indent padding is applied before clip and background, so it stays outside the rounded
    // card. pointerInput is keyed on the list cid, so its gesture coroutine restarts when this row
    // shows another list.
    Row(
        modifier
            .padding(start = if (indented) 20.dp else 0.dp, top = 2.dp, bottom = 2.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .then(if (beginInScope != null) Modifier.pointerInput(list.cid) { beginInScope() } else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .testTag("list-${list.cid}")
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            // A text icon, such as an emoji, replaces the colour dot.
            if (list.icon != null) Text(list.icon)
            else Box(Modifier.size(12.dp).background(tint ?: Ink500, CircleShape))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(list.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When no owner name is known, the owner's email is shown instead.
            val owner = list.ownerName ?: list.ownerEmail
            // The line is joined by " · ". For example, a foreign list with an editor share shows
            // the owner and "editor", and an own shared list shows only "owner". The owner part
            // appears only for foreign lists with a known owner.
            if (isForeign || role != null) {
                Text(
                    listOfNotNull(
                        if (isForeign && owner != null) stringResource(R.string.list_owner_by, owner) else null,
                        role?.let { stringResource(it) },
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The people badge marks both lists shared by others and own lists that have shares.
        if (isForeign || shared) {
            Icon(
                Icons.Filled.People,
                contentDescription = stringResource(R.string.lists_shared_badge),
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(18.dp).testTag("shared-${list.cid}"),
            )
            Spacer(Modifier.width(8.dp))
        }
        CountText(count)
        // The handle slot is filled only when the caller passes one, so rows without drag support
        // keep the count at the trailing edge.
        if (dragDot != null) {
            Spacer(Modifier.width(6.dp))
            dragDot()
        }
    }
}

/**
 * A group's header: expand/collapse on tap, name, total of open tasks of its lists and a menu to
 * rename or delete it (deleting asks first). A long-press drag runs through [onPointerInput].
 */
@Composable
internal fun GroupHeaderRow(
    group: TaskGroup,
    count: Int,
    expanded: Boolean,
    dropTarget: Boolean = false,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: (() -> Unit)? = null,
    dragHandle: Boolean = false,
    onPointerInput: (suspend PointerInputScope.() -> Unit)? = null,
) {
    // Menu and confirmation flags are per header. The remembered state follows the header's place
    // in composition.
    val menu = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    // The drop-target border is drawn outside the row's padding. pointerInput is keyed on the
    // group cid, so a reused header restarts its gesture.
    Row(
        modifier
            .fillMaxWidth()
            .then(if (dropTarget) Modifier.border(2.dp, HeatHigh, RoundedCornerShape(20.dp)) else Modifier)
            .then(if (onPointerInput != null) Modifier.pointerInput(group.cid) { onPointerInput() } else Modifier)
            .clickable(onClick = onToggle)
            .testTag("group-${group.cid}")
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            group.name,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        CountText(count)
        // The handle icon is only a visual cue. The drag itself is detected by onPointerInput over
        // the whole header row.
        if (dragHandle) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Rounded.DragIndicator, contentDescription = null, tint = Ink500, modifier = Modifier.size(18.dp))
        }
        // The Box anchors the dropdown menu to the menu button, so it opens next to it.
        Box {
            IconButton(onClick = { menu.value = true }, modifier = Modifier.testTag("groupMenu-${group.cid}")) {
                Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.group_menu))
            }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.group_edit_title)) },
                    onClick = { menu.value = false; onEdit() },
                    modifier = Modifier.testTag("groupEdit"),
                )
                // Without onDelete, the menu offers rename only, and the confirmation below never
                // shows.
                if (onDelete != null) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.group_delete_title)) },
                        onClick = { menu.value = false; confirmDelete.value = true },
                        modifier = Modifier.testTag("groupDelete"),
                    )
                }
            }
        }
    }
    // Checking onDelete again means the dialog also disappears if the callback is taken away while
    // the confirmation flag is still set.
    if (confirmDelete.value && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmDelete.value = false; onDelete() },
                    modifier = Modifier.testTag("confirmGroupDelete"),
                ) { Text(stringResource(R.string.dlg_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text(stringResource(R.string.dialog_cancel)) }
            },
            title = { Text(stringResource(R.string.group_delete_title)) },
            text = { Text(stringResource(R.string.group_delete_text, group.name)) },
        )
    }
}
