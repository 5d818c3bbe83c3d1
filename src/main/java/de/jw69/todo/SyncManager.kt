package de.jw69.todo

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Pushes dirty rows, then pulls the delta since the stored cursor (paging with
 * nextCursor), adopting server rows into the local database and applying
 * deletions. A cursor rejected by the server (SYNC_CURSOR_INVALID) triggers a
 * full re-pull.
 *
 * After each sync every local list with a server id is probed for its share
 * data. Lists owned by someone else that the server answers with NOT_FOUND are
 * purged locally.
 */
class SyncManager(
    private val api: Api,
    private val store: LocalStore,
    private val prefs: SharedPreferences
) {
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    val status: MutableStateFlow<SyncStatus> get() = _status
    private val mutex = Mutex()

    /** Page size used by full pulls. */
    @Volatile
    var fullPullLimit = 500

    fun deviceId(): String {
        // The id is generated once and then reused for every push from this install.
        prefs.getString("deviceId", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString("deviceId", id).apply()
        return id
    }

    /** Fire a sync without blocking the caller. */
    fun requestSync() {
        AppState.scope.launch(Dispatchers.IO) { syncNow() }
    }

    fun setStatusOffline() {
        // Keeps a running sync from having its Syncing status overwritten.
        if (!mutex.isLocked) _status.value = SyncStatus.Offline("")
    }

    /** Returns true when the sync completed. */
    suspend fun syncNow(): Boolean = mutex.withLock {
        if (!api.hasSession()) return@withLock false
        _status.value = SyncStatus.Syncing
        try {
            val userId = api.user?.id.orEmpty()
            // On a first run the stored syncUser is null, which differs from any id, so the local
            // cache is wiped before the first sync as well.
            if (store.metaGet("syncUser") != userId) {
                // A different account signed in on this device: never let its
                // data mingle with the previous account's local cache.
                store.wipeAll()
                store.metaSet("syncUser", userId)
            }
            if (store.metaGet("cursor") == null) {
                fullPull()
            } else if (store.metaGet("ownerBackfill") == null && store.pendingCount() == 0) {
                // No completed full pull is recorded and nothing is pending:
                // pull everything again.
                fullPull()
            }
            pushDirty()
            incrementalPull()
            refreshShares()
            _status.value = SyncStatus.Synced(store.pendingCount())
            store.bump()
            // Re-arm reminders after a successful sync.
            AppState.appContext()?.let { app -> runCatching { ReminderScheduler.rescheduleAll(app, store) } }
            true
        } catch (e: ApiException) {
            when (e.code) {
                "NETWORK", "TIMEOUT" -> _status.value = SyncStatus.Offline("")
                "INVALID_REFRESH_TOKEN", "SESSION_EXPIRED" -> {
                    _status.value = SyncStatus.Error(errorDetail(e))
                    // The session is gone: sign out.
                    AppState.onLoggedOut()
                }
                else -> _status.value = SyncStatus.Error(errorDetail(e))
            }
            false
        }
    }

    /** Localized error text, falling back to the code and the message. */
    private fun errorDetail(e: ApiException): String {
        return AppState.appContext()?.let { errText(it, e.code, e.message) }
            ?: "${e.code}: ${e.message}"
    }

    /** Pull all rows page by page, prune the local cache, then store the cursor. */
    private suspend fun fullPull() {
        val listSids = mutableSetOf<String>()
        val todoSids = mutableSetOf<String>()
        val groupSids = mutableSetOf<String>()
        var cursor: String? = null
        var page = 0
        while (true) {
            val res = try {
                api.pullSync(cursor, limit = fullPullLimit)
            } catch (e: ApiException) {
                // Only a cursor from an earlier page is dropped. A SYNC_CURSOR_INVALID on the
                // first request is rethrown, so this cannot loop forever.
                if (e.code == "SYNC_CURSOR_INVALID" && cursor != null) {
                    cursor = null // drop the stale position, start from scratch
                    continue
                }
                throw e
            }
            // Groups are adopted in a first pass, all other kinds in a second.
            val changed = res.getJSONArray("changed")
            for (pass in listOf("group", "other")) for (i in 0 until changed.length()) {
                val row = changed.getJSONObject(i)
                val kind = row.getString("kind")
                // True when the row's kind does not belong to the current pass: the group pass
                // skips non-groups and the other pass skips groups.
                if ((pass == "group") != (kind == "group")) continue
                val data = row.getJSONObject("data")
                when (kind) {
                    "group" -> groupSids.add(data.getString("id"))
                    "list" -> listSids.add(data.getString("id"))
                    else -> todoSids.add(data.getString("id"))
                }
                store.adoptServer(kind, data)
            }
            // Taken before the cursor is overwritten below. On the first page it is null, so a
            // single-page pull without nextCursor stores no cursor.
            val requestCursor = cursor
            val deleted = res.getJSONArray("deleted")
            for (i in 0 until deleted.length()) {
                val row = deleted.getJSONObject(i)
                store.applyDeleted(row.getString("kind"), row.getString("id"))
            }
            // isNull is true for both a missing key and JSON null. A blank string also ends
            // paging.
            cursor = if (res.isNull("nextCursor")) null else res.optString("nextCursor").ifBlank { null }
            // A full pull stops after 50 pages even if more remain: with the default limit of 500
            // that is at most 25,000 changed rows. The stored next cursor lets the incremental
            // pull continue from there.
            if (cursor == null || ++page >= 50) {
                store.pruneAfterFullPull(listSids, todoSids, groupSids)
                // Without a next cursor, keep the one this page was requested with.
                (cursor ?: requestCursor)?.let { store.metaSet("cursor", it) }
                // Marks that a full pull has run.
                store.metaSet("ownerBackfill", "1")
                return
            }
        }
    }

    /** Push every dirty row in chunks, marking each outcome. */
    private suspend fun pushDirty() {
        val dirty = store.dirtyRows()
        if (dirty.isEmpty()) return
        var cursor: String? = null
        for (chunk in dirty.chunked(200)) {
            val changes = JSONArray()
            for (r in chunk) {
                changes.put(JSONObject().apply {
                    put("kind", r.kind)
                    put("op", if (r.deleted) "delete" else "upsert")
                    put("clientId", r.cid)
                    put("clientUpdatedAt", r.clientUpdatedAt)
                    r.sid?.let { put("id", it) }
                    val base = r.baseRevision
                    // Null and non-positive revisions send no baseRevision at all.
                    if (base != null && base > 0) put("baseRevision", base)
                    // Deletes carry only the kind, client id, timestamp and server id.
                    if (!r.deleted) put("data", r.data)
                })
            }
            val res = api.pushBatch(deviceId(), changes)
            val results = res.getJSONArray("results")
            for (i in 0 until results.length()) {
                val row = results.getJSONObject(i)
                // Results are matched to the sent changes by position, so result i always
                // describes chunk[i].
                val cid = chunk[i].cid
                val kind = chunk[i].kind
                val serverId = if (row.isNull("id")) null else row.getString("id")
                when (row.getString("outcome")) {
                    "applied", "noop", "created" ->
                        store.markPushed(kind, cid, serverId,
                            if (row.isNull("revision")) null else row.getInt("revision"), chunk[i].clientUpdatedAt)
                    // Rejected rows keep only a positive revision.
                    "rejected" -> store.markPushed(kind, cid, serverId,
                        if (row.isNull("revision")) null
                        else row.optInt("revision", 0).takeIf { it > 0 }, chunk[i].clientUpdatedAt)
                    // Other outcomes leave the row untouched.
                }
            }
            // Conflicts: adopt the server's version of the row.
            res.optJSONArray("conflicts")?.let { conflicts ->
                for (i in 0 until conflicts.length()) {
                    val c = conflicts.getJSONObject(i)
                    val cid = c.getString("clientId")
                    // Conflicts are matched by clientId, and only against rows in this chunk.
                    // Unknown ids and rows without serverRow are skipped.
                    val kind = chunk.firstOrNull { d -> d.cid == cid }?.kind ?: continue
                    val server = c.optJSONObject("serverRow") ?: continue
                    if (server.has("id")) store.adoptServer(kind, server)
                }
            }
            // A missing or blank cursor keeps the previous one, so the last non-blank cursor
            // across all chunks wins.
            res.optString("cursor").takeIf { it.isNotBlank() }?.let { cursor = it }
        }
        // Keep the last cursor returned by a push.
        cursor?.let { store.metaSet("cursor", it) }
    }

    /** Pull everything after the stored cursor, following nextCursor. */
    private suspend fun incrementalPull() {
        var cursor: String? = store.metaGet("cursor") ?: return
        var pages = 0
        // At most 50 pages per sync. Because the cursor is stored after every page, the next sync
        // continues where this one stopped.
        while (pages++ < 50) {
            val res = try {
                api.pullSync(cursor)
            } catch (e: ApiException) {
                if (e.code == "SYNC_CURSOR_INVALID") {
                    // fullPull starts with no cursor, so it never reuses the rejected one.
                    fullPull()
                    return
                }
                throw e
            }

            // Groups are adopted in a first pass, all other kinds in a second.
            val changed = res.getJSONArray("changed")
            for (pass in listOf("group", "other")) for (i in 0 until changed.length()) {
                val row = changed.getJSONObject(i)
                val kind = row.getString("kind")
                if ((pass == "group") != (kind == "group")) continue
                store.adoptServer(kind, row.getJSONObject("data"))
            }
            val deleted = res.getJSONArray("deleted")
            for (i in 0 until deleted.length()) {
                val row = deleted.getJSONObject(i)
                store.applyDeleted(row.getString("kind"), row.getString("id"))
            }
            cursor = if (res.isNull("nextCursor")) null else res.optString("nextCursor").ifBlank { null }
            // Store the cursor after each page so a later failure resumes from here.
            cursor?.let { store.metaSet("cursor", it) }
            if (cursor == null) return
        }
    }

    /**
     * Refresh the share data of every local list that has a server id. Lists
     * owned by someone else that the server answers with NOT_FOUND are purged
     * locally and their reminders cancelled.
     */
    private suspend fun refreshShares() {
        val myId = api.user?.id
        for (list in store.listsLocal()) {
            val sid = list.id
            // An id equal to the client id is treated as not assigned by the server yet, so it is
            // not probed.
            if (sid == null || sid == list.cid) continue
            runCatching { store.setShares(sid, api.getListDetail(sid).second) }
                .onFailure { e ->
                    if (list.ownerId != myId && e is ApiException && e.code == "NOT_FOUND") {
                        val app = AppState.appContext()
                        store.purgeForeignList(list.cid).forEach { taskCid ->
                            if (app != null) ReminderScheduler.cancel(app, taskCid)
                        }
                    }
                }
        }
    }
}
