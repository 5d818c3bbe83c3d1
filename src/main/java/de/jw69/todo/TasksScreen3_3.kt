package de.jw69.todo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd

/**
 * Actions slot of the list's top bar: a reload button, a menu button tagged "listMenu", and a
 * dropdown whose items TasksScreen3_3_2_3 builds from the same list, task and dialog state.
 */
internal class TasksScreen3_3(
    private val sync: SyncManager,
    private val menuOpen: MutableState<Boolean>,
    private val owner: Boolean,
    private val viewer: Boolean,
    private val doneCount: Int,
    private val liveList: TaskList?,
    private val tasks: List<Task>,
    private val store: LocalStore,
    private val list: TaskList,
    private val editList: MutableState<Boolean>,
    private val shareOpen: MutableState<Boolean>,
    private val askClearDone: MutableState<Boolean>,
    private val askLeaveList: MutableState<Boolean>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        var changed = changed
        // If the caller has not said whether rowScope changed (both 0x6 bits clear), ask the
        // composer and record 0x4 for changed or 0x2 for unchanged.
        if ((changed and 0x6) == 0) {
            changed = changed or (if (composer.changed(rowScope)) 0x4 else 0x2)
        }
        // Skip only when the bits say rowScope is unchanged and the composer allows skipping; in
        // every other case the whole actions row is composed again.
        if ((changed and 0x13) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2007645508,
                    changed,
                    -1,
                    "de.jw69.todo.TasksScreen.<anonymous>.<anonymous> (TasksScreen.kt:302)"
                )
            }
            // Reload handler is cached and rebuilt only when the sync manager instance changes
            composer.startReplaceGroup(-81170195)
            // The cached handler captures sync, so a new SyncManager instance must replace it.
            // Otherwise reload would keep calling the old manager.
            val syncChanged = composer.changedInstance(sync)
            var onReload = composer.rememberedValue()
            if (syncChanged || onReload == Composer.Empty) {
                onReload = { tasksScreenReload(sync) }
                composer.updateRememberedValue(onReload)
            }
            composer.endReplaceGroup()
            IconButton(
                onReload as () -> Unit,
                null,
                false,
                null,
                null,
                `ComposableSingletons$TasksScreenKt`.lambda_2,
                composer,
                196608,
                30
            )
            composer.startReplaceGroup(-1572396589)
            var onOpenMenu = composer.rememberedValue()
            // Cached once with no key, so it keeps the menuOpen it captured on first composition.
            if (onOpenMenu == Composer.Empty) {
                onOpenMenu = { tasksScreenLambda3(menuOpen, true) }
                composer.updateRememberedValue(onOpenMenu)
            }
            composer.endReplaceGroup()
            IconButton(
                onOpenMenu as () -> Unit,
                Modifier.testTag("listMenu"),
                false,
                null,
                null,
                `ComposableSingletons$TasksScreenKt`.lambda_3,
                composer,
                196662,
                28
            )
            // Reading the flag here makes a change to menuOpen recompose this slot, which opens or
            // closes the menu.
            val expanded = tasksScreenLambda2(menuOpen)
            composer.startReplaceGroup(-1572386412)
            var onDismiss = composer.rememberedValue()
            if (onDismiss == Composer.Empty) {
                onDismiss = { tasksScreenLambda3(menuOpen, false) }
                composer.updateRememberedValue(onDismiss)
            }
            composer.endReplaceGroup()
            // The menu body is remembered under its own key and gets every state holder it needs,
            // so its items can read and set them directly.
            DropdownMenu(
                expanded,
                onDismiss as () -> Unit,
                null,
                0L,
                null,
                null,
                null,
                0L,
                0f,
                0f,
                null,
                rememberComposableLambda(
                    255332703,
                    true,
                    TasksScreen3_3_2_3(
                        owner,
                        viewer,
                        doneCount,
                        liveList,
                        tasks,
                        store,
                        list,
                        sync,
                        menuOpen,
                        editList,
                        shareOpen,
                        askClearDone,
                        askLeaveList
                    ),
                    composer,
                    54
                ) as Function3<ColumnScope, Composer, Int, Unit>,
                composer,
                0x30,
                0x30,
                0x7fc
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
