/*
 * Suspending helper that only asks the SyncManager to sync.
 */
package de.jw69.todo

private suspend fun upcomingScreenSync(sync: SyncManager) {
    sync.requestSync()
}
