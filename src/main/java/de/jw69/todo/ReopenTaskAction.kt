package de.jw69.todo

/**
 * Setzt eine erledigte Aufgabe wieder auf offen.
 */
internal class ReopenTaskAction(
    private val task: Task,
    private val store: LocalStore,
    private val sync: SyncManager,
) : () -> Unit {
    override fun invoke() {
        // The hard-coded false means this action only reopens a task. It never marks one done.
        toggleDone(store, sync, task, false)
    }
}
