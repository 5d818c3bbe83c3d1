/*
 * Renders one row of an open task in a lazy list, selected by index from items. It wires toggle,
 * open-detail and delete callbacks and, only when manual is true and viewer is false, attaches a
 * drag gesture. Drag state is shared through MutableStates: dragTaskCid marks the dragged task,
 * dragDelta holds its offset and taskOrderOverride holds a temporary order. Each row reads the
 * same state instances, so only the row whose cid matches is drawn as dragging.
 */
package de.jw69.todo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.zIndex

/**
 * Inhalt eines Listeneintrags für eine offene Aufgabe. Bei manueller
 * Sortierung und ohne Nur-Lese-Modus lässt sich die Zeile per Geste
 * verschieben; die gerade gezogene Zeile liegt oben.
 */
internal class TaskItemContent(
    private val items: List<Task>,
    private val manual: Boolean,
    private val viewer: Boolean,
    private val activeShown: List<Task>,
    private val tasks: List<Task>,
    private val store: LocalStore,
    private val syncer: SyncManager,
    private val taskListState: LazyListState,
    private val dragTaskCid: MutableState<String?>,
    private val dragDelta: MutableFloatState,
    private val taskOrderOverride: MutableState<List<Task>?>,
    private val detailTask: MutableState<Task?>,
) {

    /**
     * index must lie within items, because items[index] throws for any other value.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val task = items[index]
        // Rows are matched by cid rather than by object, so the row whose task has the dragged cid
        // is the one treated as dragging.
        val dragging = currentDragTaskCid(dragTaskCid) == task.cid
        // The remember keys include task, so a new task value builds new actions. The dragged row
        // gets zIndex 4 so it draws above its neighbours. Its graphics-layer action is rebuilt
        // only when dragging flips.
        TaskRow(
            task = task,
            readOnly = viewer,
            onToggle = remember(store, syncer, task) { ToggleDoneAction(task, store, syncer) },
            onOpen = remember(task) { SetDetailTaskAction(task, detailTask) },
            onDelete = remember(store, syncer, task) { DeleteTaskAction(task, store, syncer) },
            modifier =
                Modifier
                    .zIndex(if (dragging) 4f else 0f)
                    .graphicsLayer(remember(dragging) { DragGraphicsLayerAction(dragging, dragDelta) })
                    .testTag("taskrow-${task.cid}")
                    .then(
                        if (manual && !viewer) {
                            // The gesture is keyed on task.cid, so its handler restarts only when
                            // this row shows a different cid. It keeps the values it captured when
                            // it started.
                            Modifier.pointerInput(task.cid) {
                                detectTaskDrag(
                                    task = task,
                                    activeShown = activeShown,
                                    dragTaskCid = dragTaskCid,
                                    dragDelta = dragDelta,
                                    taskOrderOverride = taskOrderOverride,
                                    sync = syncer,
                                    tasks = tasks,
                                    store = store,
                                    taskListState = taskListState,
                                )
                            }
                        } else {
                            // An empty Modifier adds no drag handling for read-only viewers or for
                            // non-manual sorting.
                            Modifier
                        },
                    ),
            dragging = dragging,
        )
    }
}
