package de.jw69.todo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd

/**
 * Builds the list screen's top app bar. The title comes from liveList, accent and meId, navigation
 * from onBack, and the actions from TasksScreen3_3.
 */
internal class TasksScreen3(
    private val liveList: TaskList?,
    private val accent: Color,
    private val meId: String?,
    private val onBack: () -> Unit,
    private val sync: SyncManager,
    private val menuOpen: MutableState<Boolean>,
    private val owner: Boolean,
    private val viewer: Boolean,
    private val doneCount: Int,
    private val tasks: List<Task>,
    private val store: LocalStore,
    private val list: TaskList,
    private val editList: MutableState<Boolean>,
    private val shareOpen: MutableState<Boolean>,
    private val askClearDone: MutableState<Boolean>,
    private val askLeaveList: MutableState<Boolean>
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Skip only when the bits report no change (0x2 set, 0x1 clear) and the composer allows
        // skipping.
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1726722739,
                    changed,
                    -1,
                    "de.jw69.todo.TasksScreen.<anonymous> (TasksScreen.kt:268)"
                )
            }
            // Each slot lambda is remembered under a fixed key and keeps its identity while taking
            // the latest block. New captured values reach the slot without replacing it. The
            // actions key matches the trace key inside TasksScreen3_3.
            TopAppBar(
                rememberComposableLambda(
                    -245764847,
                    true,
                    TasksScreen3_1(liveList, accent, meId),
                    composer,
                    0x36
                ) as Function2<Composer, Int, Unit>,
                null,
                rememberComposableLambda(
                    1651214611,
                    true,
                    TasksScreen3_2(onBack),
                    composer,
                    0x36
                ) as Function2<Composer, Int, Unit>,
                rememberComposableLambda(
                    -2007645508,
                    true,
                    TasksScreen3_3(
                        sync,
                        menuOpen,
                        owner,
                        viewer,
                        doneCount,
                        liveList,
                        tasks,
                        store,
                        list,
                        editList,
                        shareOpen,
                        askClearDone,
                        askLeaveList
                    ),
                    composer,
                    0x36
                ) as Function3<RowScope, Composer, Int, Unit>,
                0f,
                null,
                null,
                null,
                composer,
                0xd86,
                0xf2
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
