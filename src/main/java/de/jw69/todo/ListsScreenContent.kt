/*
 * Renders the main lists screen: a pinned Upcoming row, then either an empty state or a LazyColumn
 * of groups and lists. Groups and ungrouped lists are merged and sorted. Each expanded group is
 * then followed by its member lists, or by a placeholder when it has none, and that flat list is
 * drawn. Drag state lives in caller-owned MutableState holders and in dragSession. Rows read those
 * holders to animate lift, scale and offset, and they record their window-space vertical bounds in
 * dragSession.cellRects so drag logic can map pointer positions to rows.
 */
package de.jw69.todo

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/** The scaffold's main content: the pinned Upcoming row plus the (optionally
 *  collapsible) groups/lists LazyColumn, including the empty state. */
@Composable
internal fun ListsScreenContent(
    insets: PaddingValues,
    upcomingCount: Int,
    onOpenUpcoming: () -> Unit,
    lists: List<TaskList>,
    groups: List<TaskGroup>,
    shownGroups: List<TaskGroup>,
    shown: List<TaskList>,
    listState: LazyListState,
    counts: Map<String, Int>,
    isCollapsed: (String) -> Boolean,
    dragSession: ListsScreenDragSession,
    store: LocalStore,
    sync: SyncManager,
    api: Api,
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
    // The insets padding keeps the whole column clear of the scaffold's bars.
    Column(Modifier.fillMaxSize().padding(insets)) {
        // Pinned Upcoming row.
        UpcomingPinnedRow(count = upcomingCount, onOpen = onOpenUpcoming)

        // The check uses the unfiltered lists and groups, not shown and shownGroups. If items
        // exist but filtering hides all of them, the LazyColumn is still built, possibly with no
        // rows.
        if (lists.isEmpty() && groups.isEmpty()) {
            Box(Modifier.fillMaxSize()) {
                EmptyBlock(
                    title = stringResource(R.string.lists_empty),
                    hint = stringResource(R.string.lists_empty_hint),
                )
            }
            // The labelled return exits only the Column's content lambda, so no LazyColumn is
            // composed in the empty state.
            return@Column
        }
        // The lambda is remembered keyed on shown, so it is rebuilt only when shown changes. Each
        // call scans all of shown, keeping shown's order for a group's members.
        val listsInGroup: (TaskGroup) -> List<TaskList> = remember(shown) {
            { g -> shown.filter { it.groupCid == g.cid } }
        }
        // A list whose groupCid names a group missing from shownGroups is emitted as a top-level
        // row instead of being dropped. For example, a list in group "g2" appears unindented when
        // g2 is not shown.
        val shownGroupCids = shownGroups.map { it.cid }.toSet()
        // Groups and top-level lists are sorted together by rowPos, and rows with the same
        // position are ordered by rowLabel.
        val rows = buildList<MainRow> {
            shownGroups.forEach { add(MainGroup(group = it)) }
            shown
                .filter { it.groupCid == null || it.groupCid !in shownGroupCids }
                .forEach { add(MainListRow(list = it, indented = false)) }
        }
            .sortedWith(compareBy({ rowPos(it) }, { rowLabel(it) }))

        // Visible rows, with a group's tasks inlined under it when expanded.
        // This flat list is both what's drawn and what the container-drag
        // window maps against.
        val flatRows: List<MainRow> = rows.flatMap { row ->
            when (row) {
                is MainListRow -> listOf(row)
                is MainGroup -> buildList<MainRow> {
                    // The group header is always emitted. Its members follow only when the group
                    // is not collapsed.
                    add(row)
                    if (!isCollapsed(row.group.cid)) {
                        // Members are indented and follow shown's order; they are not re-sorted by
                        // rowPos like the top-level rows.
                        val inside = listsInGroup(row.group)
                        inside.forEach { add(MainListRow(list = it, indented = true)) }
                        // Expanded but empty: a placeholder cell under the group.
                        if (inside.isEmpty()) add(MainGroupEmpty(row.group))
                    }
                }
                is MainGroupEmpty -> emptyList()
            }
        }
        // The drag callbacks capture this State object once, and reading .value gives them the
        // latest flatRows rather than the list from when the gesture began.
        val flatRowsState = rememberUpdatedState(flatRows)
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        ) {
            // Row keys keep item identity across reorders so animateItem can animate moves.
            // LazyColumn requires every key in flatRows to be unique.
            items(flatRows.size, key = { flatRows[it].key }) { idx ->
                when (val row = flatRows[idx]) {
                    is MainGroup -> {
                        val group = row.group
                        // Only the header whose cid matches the dragged group cid gets the lifted
                        // styling.
                        val isDragging = dragGroupCidState.value == group.cid
                        val isDropTarget = dropTargetGroupCidState.value == group.cid
                        // While dragging, the shadow animates from 0 to 8dp and the scale from 1
                        // to 1.03, then both animate back on release.
                        val shadow by animateDpAsState(
                            if (isDragging) 8.dp else 0.dp, label = "groupDragShadow")
                        val scale by animateFloatAsState(
                            if (isDragging) 1.03f else 1f, label = "groupDragScale")
                        Column(
                            Modifier
                                .animateItem()
                                .zIndex(if (isDragging) 1f else 0f)
                                .graphicsLayer {
                                    // The offset is read inside the graphicsLayer block, so each
                                    // change to the drag delta updates only this layer instead of
                                    // recomposing the item. zIndex 1 keeps the dragged header
                                    // drawn above its neighbours.
                                    translationY = if (isDragging) groupDragDeltaState.floatValue else 0f
                                    scaleX = scale
                                    scaleY = scale
                                }
                                .shadow(elevation = shadow, shape = RoundedCornerShape(20.dp))
                                .background(
                                    Brush.verticalGradient(listOf(HeatLow, HeatHigh)),
                                    RoundedCornerShape(20.dp),
                                )
                                .then(
                                    if (isDropTarget) {
                                        // The border marks the group currently under a dragged
                                        // group. It is drawn only while dropTargetGroupCidState
                                        // equals this cid.
                                        Modifier.border(2.dp, HeatHigh, RoundedCornerShape(20.dp))
                                    } else Modifier,
                                ),
                        ) {
                            // A group with no entry in counts shows 0.
                            GroupHeaderRow(
                                group = group,
                                count = counts[group.cid] ?: 0,
                                expanded = !isCollapsed(group.cid),
                                dragHandle = true,
                                // Read the live collapse state at tap time,
                                // not the captured row's.
                                onToggle = { store.setGroupCollapsed(group.cid, !isCollapsed(group.cid)); collapsedTickState.intValue++ },
                                onEdit = { editGroupState.value = group },
                                onDelete = {
                                    // The group is removed locally; its tombstone goes out with
                                    // the next sync, and its lists become top-level.
                                    store.deleteGroupLocal(group.cid)
                                    sync.requestSync()
                                },
                                // Long-press on the band starts a group drag.
                                onPointerInput = {
                                    dragSession.groupDragPointerInput(
                                        scope = this,
                                        group = group,
                                        dragGroupCid = dragGroupCidState,
                                        dropTargetGroupCid = dropTargetGroupCidState,
                                        dragGroupDelta = groupDragDeltaState,
                                        listState = listState,
                                        rows = { flatRowsState.value },
                                    )
                                },
                            )
                        }
                    }
                    is MainGroupEmpty -> Box(
                        Modifier
                            .animateItem()
                            .padding(start = 16.dp, bottom = 6.dp)
                            .height(28.dp)
                            .fillMaxWidth()
                            .onGloballyPositioned {
                                // The placeholder stores its window-space top and bottom y under
                                // the same rowId scheme as list rows, so list-drag hit-testing can
                                // find an empty group. For example, a top of 400px and a height of
                                // 84px stores 400 to 484.
                                dragSession.cellRects[rowId(MainGroupEmpty(row.group))] =
                                    it.positionInWindow().y to
                                    (it.positionInWindow().y + it.size.height)
                            }
                            .then(
                                if (dragCidState.value != null) {
                                    // The placeholder is highlighted as a container only while a
                                    // list drag is in progress, meaning dragCidState is non-null.
                                    Modifier.dragContainer(Color.White.copy(alpha = 0.6f))
                                } else Modifier,
                            ),
                    ) {
                        // The test tag carries the group cid so each placeholder can be told
                        // apart.
                        Text(
                            stringResource(R.string.lists_group_empty),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.align(Alignment.CenterStart).padding(start = 18.dp)
                                .testTag("groupEmpty-${row.group.cid}"),
                        )
                    }
                    is MainListRow -> Box(
                        Modifier.animateItem().onGloballyPositioned {
                            // The bounds are taken on the outer Box, which has no graphicsLayer
                            // translation. They therefore reflect the row's laid-out slot, not its
                            // dragged offset.
                            dragSession.cellRects[rowId(row)] =
                                it.positionInWindow().y to (it.positionInWindow().y + it.size.height)
                        },
                    ) {
                        val list = row.list
                        // Lift styling follows dragCidState, while enabling and clicks follow
                        // dragSession.listDrag.cid.
                        val isDragging = dragCidState.value == list.cid
                        val rowShadow by animateDpAsState(
                            if (isDragging) 6.dp else 0.dp, label = "listDragShadow")
                        val rowScale by animateFloatAsState(
                            if (isDragging) 1.02f else 1f, label = "listDragScale")
                        Box(Modifier
                            .zIndex(if (isDragging) 1f else 0f)
                            .graphicsLayer {
                                // As with group headers, the drag offset is applied in the layer
                                // and the dragged row is raised with zIndex 1.
                                translationY = if (isDragging) dragDeltaState.floatValue else 0f
                                scaleX = rowScale; scaleY = rowScale
                            }
                            .shadow(rowShadow, RoundedCornerShape(18.dp))) {
                            // While any list drag is active (listDrag.cid non-null), rows are
                            // disabled and taps do not open a list. beginInScope hands the drag
                            // the flatRows State so it maps against the current rows.
                            ListsScreenListRow(
                                list = list,
                                count = counts[list.cid] ?: 0,
                                shared = list.cid in sharedCids,
                                indented = row.indented,
                                enabled = dragSession.listDrag.cid == null,
                                beginInScope = {
                                    dragSession.rowDrag.maybeBeginDrag(
                                        this, list, flatRowsState)
                                },
                                dragDot = {
                                    Icon(
                                        Icons.Rounded.DragIndicator,
                                        contentDescription = stringResource(R.string.cd_drag_list),
                                        tint = Ink500,
                                        modifier = Modifier.size(18.dp)
                                            .dragAffordance(dragSession.rowDrag, dragSession.listDrag.cid == null),
                                    )
                                },
                                onClick = { if (dragSession.listDrag.cid == null) onOpenList(list) },
                                store = store, api = api,
                            )
                        }
                    }
                }
            }
        }
    }
}
