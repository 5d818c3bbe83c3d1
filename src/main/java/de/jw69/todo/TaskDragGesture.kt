/*
 * Lets the user reorder tasks by dragging after a long press. On start, the task's cid is
 * recorded, the offset is reset and a copy of the shown order becomes the override. Each drag
 * event adds to the shared offset. Once the task's centre passes a visible neighbour's centre, the
 * two swap, and the offset is corrected by that neighbour's height. End and cancel both hand the
 * state to commitTaskOrder.
 */
package de.jw69.todo

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTaskDrag(
    task: Task,
    activeShown: List<Task>,
    dragTaskCid: MutableState<String?>,
    dragDelta: MutableFloatState,
    taskOrderOverride: MutableState<List<Task>?>,
    sync: SyncManager,
    tasks: List<Task>,
    store: LocalStore,
    taskListState: LazyListState,
) {
    // Seeding the override with activeShown means later swaps edit this copied order rather than
    // the shown list.
    val onDragStart: (Offset) -> Unit = {
        dragTaskCid.value = task.cid
        dragDelta.floatValue = 0f
        taskOrderOverride.value = activeShown
    }
    val onDragEnd: () -> Unit = {
        commitTaskOrder(sync, taskOrderOverride, tasks, store, dragTaskCid, dragDelta)
    }
    // Cancel takes the same path as end, so an interrupted drag is handled like a finished one.
    val onDragCancel: () -> Unit = {
        commitTaskOrder(sync, taskOrderOverride, tasks, store, dragTaskCid, dragDelta)
    }
    val onDrag: (change: PointerInputChange, dragAmount: Offset) -> Unit = lambda@{ _, offset ->
        val accDrag = dragDelta.floatValue + offset.y
        dragDelta.floatValue = accDrag
        val layoutInfo = taskListState.layoutInfo
        val visible = layoutInfo.visibleItemsInfo
        // If the dragged item is not visible, the event only accumulates the offset.
        val myItem = visible.firstOrNull { it.key == task.cid } ?: return@lambda
        // Centre in list coordinates plus the accumulated drag; for example, offset 200, size 80
        // and drag 50 give 290.
        val myCenter = (myItem.offset + myItem.size / 2) + accDrag
        val itemBelow = visible.firstOrNull {
            it.key != task.cid && it.offset > myItem.offset
        }
        val itemAbove = visible.lastOrNull {
            it.key != task.cid && it.offset < myItem.offset
        }
        // Move the dragged task once its centre passes the centre of a neighbouring item
        if (itemBelow != null && myCenter > itemBelow.offset + itemBelow.size / 2) {
            val current = taskOrderOverride.value ?: activeShown
            val newList = current.toMutableList()
            val myIdx = newList.indexOfFirst { it.cid == task.cid }
            val belowIdx = newList.indexOfFirst { it.cid == itemBelow.key }
            // If either key is missing from the current order, nothing is swapped and the offset
            // stays accumulated.
            if (myIdx >= 0 && belowIdx >= 0) {
                // After removal the lower item shifts up one place, so inserting at its old index
                // puts the task just after it: [A, B] becomes [B, A].
                newList.add(belowIdx, newList.removeAt(myIdx))
                taskOrderOverride.value = newList
                // Dragging 50 past an 80-tall item leaves -30, because the task itself now sits 80
                // lower.
                dragDelta.floatValue = accDrag - itemBelow.size
            }
        } else if (itemAbove != null && myCenter < itemAbove.offset + itemAbove.size / 2) {
            val current = taskOrderOverride.value ?: activeShown
            val newList = current.toMutableList()
            val myIdx = newList.indexOfFirst { it.cid == task.cid }
            val aboveIdx = newList.indexOfFirst { it.cid == itemAbove.key }
            if (myIdx >= 0 && aboveIdx >= 0) {
                newList.add(aboveIdx, newList.removeAt(myIdx))
                taskOrderOverride.value = newList
                // Mirror of the downward case: the task moved up by itemAbove.size, so that amount
                // is added back.
                dragDelta.floatValue = accDrag + itemAbove.size
            }
        }
    }
    detectDragGesturesAfterLongPress(
        onDragStart = onDragStart,
        onDragEnd = onDragEnd,
        onDragCancel = onDragCancel,
        onDrag = onDrag
    )
}
