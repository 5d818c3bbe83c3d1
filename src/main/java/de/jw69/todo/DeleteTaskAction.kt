/*
 * No-argument callback that passes its stored task, store and sync to deleteTask.
 */
package de.jw69.todo

internal class DeleteTaskAction(
    private val task: Task,
    private val store: LocalStore,
    private val sync: SyncManager,
) : () -> Unit {
    override fun invoke() {
        deleteTask(store, sync, task)
    }
}
