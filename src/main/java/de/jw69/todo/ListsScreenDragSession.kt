package de.jw69.todo

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

internal typealias ListsScreenDragSession = DragSession

/**
 * The one drag running on the lists screen: a list drag or a group drag, never both. Slots are
 * the rows' (top, height) in the LazyColumn's viewport as seeded at drag start; a sequence is the
 * row keys in the order the drag has reached so far.
 */
internal class DragSession(
    private val listState: LazyListState,
    private val dragCid: MutableState<String?>,
    private val dragDelta: MutableFloatState,
    private val dropTargetGroupCid: MutableState<String?>,
    private val store: LocalStore,
    private val sync: SyncManager,
) {
    var slots: Map<String, Pair<Float, Float>>? = null

    // List drag.
    var listCid: String? = null
    var listDy = 0f
    var listTop = 0f
    var listH = 0f
    var listAnchor = 0f
    var listSeq: ArrayList<String>? = null
    /** The rows as drawn, read when a list drag is committed. */
    var rows: State<List<MainRow>>? = null

    // Group drag.
    var groupCid: String? = null
    var groupDy = 0f
    var groupTop = 0f
    var groupH = 0f
    var groupAnchor = 0f
    var groupSeq: ArrayList<String>? = null

    /** Window-space (top, bottom) of list rows and empty-group cells, as last laid out. */
    val cellRects = HashMap<String, Pair<Float, Float>>()

    /** The list drag as the rows read it. */
    inner class ListDrag {
        /** cid of the dragged list; null while no list is dragged. */
        val cid: String? get() = listCid
    }
    val listDrag = ListDrag()

    /** Starts list drags from rows and marks their drag handles. */
    inner class RowDrag {
        /** True while a list or a group is dragged. */
        val active: Boolean get() = listCid != null || groupCid != null

        /** Runs the long-press list drag in a row's pointer input. */
        suspend fun maybeBeginDrag(scope: PointerInputScope, list: TaskList, rows: State<List<MainRow>>) {
            listDragGesture(this@DragSession, listState, list, rows, dragCid, dragDelta, sync, dropTargetGroupCid, store)
                .invoke(scope)
        }
    }
    val rowDrag = RowDrag()

    /** Runs the long-press group drag in a group header's pointer input. */
    suspend fun groupDragPointerInput(
        scope: PointerInputScope,
        group: TaskGroup,
        dragGroupCid: MutableState<String?>,
        dropTargetGroupCid: MutableState<String?>,
        dragGroupDelta: MutableFloatState,
        listState: LazyListState,
        rows: () -> List<MainRow>,
    ) {
        scope.detectGroupDrag(this, listState, group, rows, dragGroupCid, dropTargetGroupCid, dragGroupDelta, sync, store)
    }
}

/** The visible rows' (top, height) by key, in the LazyColumn's viewport. */
internal fun seedSlots(listState: LazyListState): Map<String, Pair<Float, Float>> =
    listState.layoutInfo.visibleItemsInfo
        .mapNotNull { info -> (info.key as? String)?.let { it to (info.offset.toFloat() to info.size.toFloat()) } }
        .toMap()

/**
 * The neighbour of seq[i] one step in [dir] (+1 down, -1 up) with its slot. A neighbour that was
 * not visible at drag start gets a slot one row height [h] beyond [anchor].
 */
internal fun partnerSlot(
    session: DragSession,
    seq: List<String>,
    i: Int,
    dir: Int,
    anchor: Float,
    h: Float,
): Pair<String, Pair<Float, Float>>? {
    val key = seq.getOrNull(i + dir) ?: return null
    return key to (session.slots?.get(key) ?: ((anchor + dir * h) to h))
}

/**
 * The group a list dropped at its place in [seq] belongs to: the group of the row above it, as
 * [rows] draw it. Below a list inside a group it joins that group, below an expanded group's
 * header it joins that group; below a collapsed header or a top-level list it is top-level.
 */
internal fun groupAfterDrop(seq: List<String>, cid: String, rows: List<MainRow>): String? {
    val prev = seq.getOrNull(seq.indexOf(cid) - 1) ?: return null
    val at = rows.indexOfFirst { it.key == prev }
    return when (val row = rows.getOrNull(at)) {
        is MainListRow -> if (row.indented) row.list.groupCid else null
        // An expanded header is followed by its lists or by its empty placeholder.
        is MainGroup -> when (val next = rows.getOrNull(at + 1)) {
            is MainGroupEmpty -> row.group.cid
            is MainListRow -> if (next.indented) row.group.cid else null
            else -> null
        }
        else -> null
    }
}

/**
 * Ends the list drag. On commit the list joins the group it was dropped on (or the one its new
 * place lies in), and the reached order is written as mixed group/list positions; a list dropped
 * on a header is left out of the order, so it lands first in that group. Then the drag is reset.
 */
internal fun commitOrder(
    session: DragSession,
    sync: SyncManager,
    dragCid: MutableState<String?>,
    dropTargetGroupCid: MutableState<String?>,
    store: LocalStore,
    dragDelta: MutableFloatState,
    commit: Boolean,
) {
    val cid = session.listCid
    val seq = session.listSeq
    if (commit && cid != null && seq != null) {
        val rows = session.rows?.value.orEmpty()
        val onHeader = dropTargetGroupCid.value
        val group = onHeader ?: groupAfterDrop(seq, cid, rows)
        val before = rows.firstNotNullOfOrNull { r -> (r as? MainListRow)?.takeIf { it.key == cid } }
            ?.let { if (it.indented) it.list.groupCid else null }
        if (group != before) store.setListGroupLocal(cid, group)
        store.applyMixedOrderLocal(if (onHeader != null) seq - cid else seq)
        sync.requestSync()
    }
    session.listCid = null
    session.listSeq = null
    session.slots = null
    dragCid.value = null
    dropTargetGroupCid.value = null
    dragDelta.floatValue = 0f
}

/** Pointer-input block for a group header: long-press drag moves the group with its lists. */
internal fun groupDragGesture(
    session: DragSession,
    listState: LazyListState,
    group: TaskGroup,
    latestRows: State<List<MainRow>>,
    dragGroupCid: MutableState<String?>,
    dragGroupDelta: MutableFloatState,
    sync: SyncManager,
    store: LocalStore,
): suspend PointerInputScope.() -> Unit = {
    detectGroupDrag(session, listState, group, { latestRows.value }, dragGroupCid, null, dragGroupDelta, sync, store)
}

/**
 * Group drag: only top-level rows (groups and lists outside groups) take part, so a group keeps
 * its lists. Steps like the list drag: the group swaps with a neighbour once its centre passes
 * the neighbour's midpoint. [dropTargetGroupCid], when given, marks the group header under it.
 */
private suspend fun PointerInputScope.detectGroupDrag(
    session: DragSession,
    listState: LazyListState,
    group: TaskGroup,
    rows: () -> List<MainRow>,
    dragGroupCid: MutableState<String?>,
    dropTargetGroupCid: MutableState<String?>?,
    dragGroupDelta: MutableFloatState,
    sync: SyncManager,
    store: LocalStore,
) {
    val key = "grp-${group.cid}"
    fun end(commit: Boolean) {
        val seq = session.groupSeq
        if (commit && session.groupCid == group.cid && seq != null) {
            store.applyMixedOrderLocal(seq)
            sync.requestSync()
        }
        if (session.groupCid == group.cid) {
            session.groupCid = null
            session.groupSeq = null
            session.slots = null
            dragGroupCid.value = null
            dropTargetGroupCid?.value = null
            dragGroupDelta.floatValue = 0f
        }
    }
    detectDragGesturesAfterLongPress(
        onDragStart = {
            if (session.listCid != null || session.groupCid != null) return@detectDragGesturesAfterLongPress
            val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }
                ?: return@detectDragGesturesAfterLongPress
            session.slots = seedSlots(listState)
            session.groupCid = group.cid
            session.groupDy = 0f
            session.groupTop = info.offset.toFloat()
            session.groupH = info.size.toFloat()
            session.groupAnchor = info.offset.toFloat()
            session.groupSeq = ArrayList(rows().filter { it is MainGroup || (it is MainListRow && !it.indented) }.map { it.key })
            dragGroupCid.value = group.cid
            dragGroupDelta.floatValue = 0f
        },
        onDragEnd = { end(commit = true) },
        onDragCancel = { end(commit = false) },
        onDrag = { _, off ->
            if (session.groupCid != group.cid) return@detectDragGesturesAfterLongPress
            session.groupDy += off.y
            dragGroupDelta.floatValue = session.groupDy
            val seq = session.groupSeq ?: return@detectDragGesturesAfterLongPress
            val i = seq.indexOf(key)
            val center = session.groupTop + session.groupH / 2f + session.groupDy
            dropTargetGroupCid?.value = session.slots?.entries?.lastOrNull { (k, slot) ->
                k.startsWith("grp-") && k != key && center >= slot.first && center < slot.first + slot.second
            }?.key?.removePrefix("grp-")
            val down = partnerSlot(session, seq, i, +1, session.groupAnchor, session.groupH)
            val up = partnerSlot(session, seq, i, -1, session.groupAnchor, session.groupH)
            if (down != null && center > down.second.first + down.second.second / 2f) {
                seq.add(i + 1, seq.removeAt(i))
                session.groupAnchor = down.second.first
            } else if (up != null && center < up.second.first + up.second.second / 2f) {
                seq.add(i - 1, seq.removeAt(i))
                session.groupAnchor = up.second.first
            }
        },
    )
}
