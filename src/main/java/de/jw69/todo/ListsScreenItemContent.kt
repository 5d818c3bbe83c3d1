/*
 * Renders one row of the lists screen's lazy list, choosing a group header, an empty-group label
 * or a list row by the MainRow subtype at the given index. The class is built once with the row
 * snapshot, lookup lambdas and shared Compose state holders, and invoke is then called per item
 * index. The drag gestures attached to group headers and list rows write the drag cid and delta
 * states, and invoke reads them back to lift, enlarge and offset the dragged row. Collapsing a
 * group writes the new flag to preferences and bumps a tick counter so that readers of the tick
 * recompose.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * rows is indexed directly by invoke, so every index passed in must be within its bounds.
 * latestRowsState, sync and store are not read here and are only handed on to the drag gestures.
 */
private class ListsScreenItemContent(
    rows: List<MainRow>,
    private val membersOf: (TaskGroup) -> List<TaskList>,
    isCollapsed: (String) -> Boolean,
    private val dragSession: ListsScreenDragSession,
    private val listState: LazyListState,
    private val latestRowsState: State<List<MainRow>>,
    private val store: LocalStore,
    private val sync: SyncManager,
    apiClient: Api,
    counts: Map<String, Int>,
    sharedCids: Set<String>,
    onOpenList: (TaskList) -> Unit,
    dragGroupCidState: MutableState<String?>,
    dropTargetGroupCidState: MutableState<String?>,
    dragCidState: MutableState<String?>,
    groupDragDeltaState: MutableFloatState,
    collapsedTickState: MutableIntState,
    editGroupState: MutableState<TaskGroup?>,
    dragDeltaState: MutableFloatState,
) {
    private val rows = rows
    private val isCollapsed = isCollapsed
    private val api = apiClient
    private val counts = counts
    private val sharedCids = sharedCids
    private val onOpenList = onOpenList
    private val dragGroupCidState = dragGroupCidState
    private val groupDragDeltaState = groupDragDeltaState
    private val collapsedTickState = collapsedTickState
    private val editGroupState = editGroupState
    private val dropTargetGroupCidState = dropTargetGroupCidState
    private val dragCidState = dragCidState
    private val dragDeltaState = dragDeltaState

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val row = rows[index]) {
            is MainGroup -> {
                val g = row.group
                val isDraggingGroup = dragGroupCidState.value == g.cid
                // Open counts of the group's member lists are summed, and a missing count counts
                // as zero. For example, members with counts 3, 0 and none give 3.
                val totalOpen = membersOf(g).sumOf { counts[it.cid] ?: 0 }
                // Liste zeigen = ausgeklappt (daher invertiert).
                val expanded = !isCollapsed(g.cid)
                // A group is highlighted as a drop target only while a list is being dragged, not
                // while a group is being dragged.
                val isDropTarget = dropTargetGroupCidState.value == g.cid &&
                    dragCidState.value != null
                GroupHeaderRow(
                    g,
                    totalOpen,
                    expanded,
                    isDropTarget,
                    Modifier
                        .zIndex(if (isDraggingGroup) 4f else 0f)
                        .graphicsLayer {
                            // The drag delta is read inside the layer block. Offset, alpha and
                            // scale apply only to the row whose cid matches the dragged cid, and
                            // every other row keeps the default layer.
                            if (isDraggingGroup) {
                                translationY = groupDragDeltaState.floatValue
                                alpha = 0.92f
                                scaleX = 1.02f
                                scaleY = 1.02f
                            }
                        }
                        .pointerInput(g.cid, groupDragGesture(
                            dragSession,
                            listState,
                            g,
                            latestRowsState,
                            dragGroupCidState,
                            groupDragDeltaState,
                            sync,
                            store,
                        )),
                    {
                        // The stored value is the inverse of the current state. If isCollapsed
                        // returns false, true is written, which collapses the group.
                        val nowCollapsed = !isCollapsed(g.cid)
                        AppState.prefs.edit().putBoolean(groupCollapsedKey(g.cid), nowCollapsed).apply()
                        // Preferences are not Compose state, so the tick is incremented to make
                        // readers of collapsedTickState recompose and pick up the new flag.
                        collapsedTickState.intValue = collapsedTickState.intValue + 1
                    },
                    { editGroupState.value = g },
                )
            }
            is MainGroupEmpty -> {
                Text(
                    stringResource(R.string.lists_group_empty),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(start = 34.dp, top = 2.dp, bottom = 6.dp)
                        .testTag("groupEmpty-${row.group.cid}"),
                )
            }
            is MainListRow -> {
                val l = row.list
                val isDragging = dragCidState.value == l.cid
                // A list counts as shared when its owner differs from the signed-in user's id.
                // With no user, the id is null, so any list with a non-null owner counts as
                // shared.
                val shared = l.ownerId != api.user?.id
                val openCount = counts[l.cid] ?: 0
                // Share-Icon: fremde Liste oder eigene Liste mit Freigaben.
                val isSharedOut = l.ownerId != api.user?.id || sharedCids.contains(l.cid)
                ListsScreenListRow(
                    l,
                    openCount,
                    shared,
                    isSharedOut,
                    Modifier
                        .padding(start = if (row.indented) 20.dp else 0.dp)
                        .zIndex(if (isDragging) 4f else 0f)
                        .graphicsLayer {
                            if (isDragging) {
                                translationY = dragDeltaState.floatValue
                                alpha = 0.92f
                                scaleX = 1.02f
                                scaleY = 1.02f
                            }
                        }
                        .testTag("listrow-${l.cid}")
                        .pointerInput(l.cid, listDragGesture(
                            dragSession,
                            listState,
                            l,
                            latestRowsState,
                            dragCidState,
                            dragDeltaState,
                            sync,
                            dropTargetGroupCidState,
                            store,
                        )),
                ) {
                    // Taps are ignored while a list drag is active, so releasing a drag does not
                    // also open the list.
                    if (dragCidState.value == null) onOpenList(l)
                }
            }
        }
    }
}
