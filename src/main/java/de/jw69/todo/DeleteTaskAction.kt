package de.jw69.todo

/**
 * Bound to one task; each invocation deletes that task through store and sync.
 */
private class DeleteTaskAction(
    private val task: Task,
    private val store: LocalStore,
    private val sync: SyncManager,
) : () -> Unit {
    override fun invoke() {
        deleteTask(store, sync, task)
    }
}
