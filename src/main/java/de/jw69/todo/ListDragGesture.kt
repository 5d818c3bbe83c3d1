/*
 * Long-press dragging of one list row in a lazy list: the returned pointer-input block stores the
 * latest rows on the shared DragSession and then runs the drag detector. On start, the detector
 * snapshots the visible item slots and the ordered keys of group and list rows. Each move adds to
 * the vertical offset, publishes it through dragDelta, and marks any group slot under the row's
 * centre as the drop target. It also swaps the row with a neighbour once the centre passes that
 * neighbour's midpoint. End and cancel both go to commitOrder, with commit true or false
 * respectively.
 */
package de.jw69.todo

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drag gesture for an individual list row — reorders the list and tracks the group it hovers over. */
private suspend fun PointerInputScope.detectListDrag(
    session: DragSession,
    listState: LazyListState,
    list: TaskList,
    latestRows: State<List<MainRow>>,
    dragCid: MutableState<String?>,
    dragDelta: MutableFloatState,
    sync: SyncManager,
    dropTargetGroupCid: MutableState<String?>,
    store: LocalStore,
) {
    // A start is ignored while any list or group drag owns the session, and onDrag ignores events
    // unless this row owns it. listTop stays fixed and listDy holds the total offset, so with top
    // 100, height 60 and listDy 50 the centre is 100 + 30 + 50 = 180.
    detectDragGesturesAfterLongPress(
        onDragStart = {
            if (session.listCid != null || session.groupCid != null) return@detectDragGesturesAfterLongPress
            val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == list.cid }
                ?: return@detectDragGesturesAfterLongPress
            session.slots = seedSlots(listState)
            session.listCid = list.cid
            session.listDy = 0f
            session.listTop = info.offset.toFloat()
            session.listH = info.size.toFloat()
            session.listAnchor = info.offset.toFloat()
            session.listSeq = ArrayList(latestRows.value.filter { it is MainGroup || it is MainListRow }.map { it.key })
            dragCid.value = list.cid
            dragDelta.floatValue = 0f
        },
        onDragEnd = { commitOrder(session, sync, dragCid, dropTargetGroupCid, store, dragDelta, commit = true) },
        onDragCancel = { commitOrder(session, sync, dragCid, dropTargetGroupCid, store, dragDelta, commit = false) },
        onDrag = { _, off ->
            if (session.listCid != list.cid) return@detectDragGesturesAfterLongPress
            session.listDy += off.y
            dragDelta.floatValue = session.listDy
            val seq = session.listSeq ?: return@detectDragGesturesAfterLongPress
            val i = seq.indexOf(list.cid)
            if (i < 0) return@detectDragGesturesAfterLongPress
            val dragCenter = session.listTop + session.listH / 2f + session.listDy
            // Check if hovering over a group slot
            val overGroup = session.slots?.entries?.lastOrNull { (k, slot) ->
                k.startsWith("grp-") && dragCenter >= slot.first && dragCenter < slot.first + slot.second
            }?.key?.removePrefix("grp-")
            dropTargetGroupCid.value = overGroup
            val down = partnerSlot(session, seq, i, +1, session.listAnchor, session.listH)
            val up = partnerSlot(session, seq, i, -1, session.listAnchor, session.listH)
            if (down != null && dragCenter > down.second.first + down.second.second / 2f) {
                // A partner at top 160 with size 60 has its midpoint at 190, so a centre of 191
                // moves the key one place later, turning [a, b, c] into [b, a, c].
                seq.add(i + 1, seq.removeAt(i))
                // The anchor moves to the partner's slot top, or one row height lower if that slot
                // is unknown, so the next partnerSlot lookup starts from the new position.
                session.listAnchor = session.slots?.get(down.first)?.first ?: (session.listAnchor + session.listH)
            } else if (up != null && dragCenter < up.second.first + up.second.second / 2f) {
                // This is the upward mirror of the swap above, and the else-if allows at most one
                // swap per drag event.
                seq.add(i - 1, seq.removeAt(i))
                session.listAnchor = session.slots?.get(up.first)?.first ?: (session.listAnchor - session.listH)
            }
        },
    )
}

/** Pointer-input block for a list row: runs [detectListDrag], committing against [latestRows]. */
internal fun listDragGesture(
    session: DragSession,
    listState: LazyListState,
    list: TaskList,
    latestRows: State<List<MainRow>>,
    dragCid: MutableState<String?>,
    dragDelta: MutableFloatState,
    sync: SyncManager,
    dropTargetGroupCid: MutableState<String?>,
    store: LocalStore,
): suspend PointerInputScope.() -> Unit = {
    session.rows = latestRows
    detectListDrag(session, listState, list, latestRows, dragCid, dragDelta, sync, dropTargetGroupCid, store)
}
