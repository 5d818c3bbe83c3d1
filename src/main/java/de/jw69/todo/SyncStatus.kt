/*
 * Sync state is one of five cases; Synced carries a pending count, Offline and Error a message.
 */
package de.jw69.todo

// Sync status.
sealed interface SyncStatus {
    data object Idle : SyncStatus
    data object Syncing : SyncStatus
    data class Synced(val pending: Int) : SyncStatus
    data class Offline(val message: String) : SyncStatus
    data class Error(val message: String) : SyncStatus
}
