/*
 * No-argument callback that calls toggleDone for its task, passing true as the last argument.
 */
package de.jw69.todo

internal class ToggleDoneAction(
    private val task: Task,
    private val store: LocalStore,
    private val sync: SyncManager,
) : () -> Unit {
    override fun invoke() {
        toggleDone(store, sync, task, true)
    }
}
