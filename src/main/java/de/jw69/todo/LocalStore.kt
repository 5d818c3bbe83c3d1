/*
 * Keeps an SQLite mirror of task lists, list groups, tasks, shares and a key/value meta table, as
 * the local side of an offline-first sync. Local edits write a row with dirty=1 and a fresh UTC
 * timestamp, then call bump so anyone collecting changes re-reads. For a push, dirtyRows turns
 * those rows into DirtyRow payloads, and markPushed clears each one only if its client_updated_at
 * still matches the one that was sent. Incoming data goes through adoptServer and applyDeleted,
 * which merge by last-writer-wins on the normalized timestamps, and pruneAfterFullPull drops clean
 * rows that a full pull no longer contains. Rows are keyed by the client cid, and the server sid
 * is mapped to and from it by small lookup queries.
 */
package de.jw69.todo

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Lokale SQLite-Repräsentation.
 *
 * Sync-Felder (immer gesetzt):
 *  - cid          : client-generierte stabile ID (TEXT PK, UUID).
 *  - sid          : server-vergebene ID (null solange nicht gepushed).
 *  - revision     : letzte bekannte Server-Revision.
 *  - deleted      : Tombstone für Push.
 *  - dirty        : 1 = lokale Änderung wartet auf Push.
 *  - client_updated_at : ISO-Zeit der letzten lokalen Änderung (UTC).
 *  - base_revision : Revision beim letzten Sync.
 */
class LocalStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "todo_local.db", null, 7) {

    /** Monoton steigender Änderungszähler. */
    val changes = MutableStateFlow(0L)
    /**
     * Each call raises the value by one, so the StateFlow always gets a new value and emits it;
     * StateFlow skips a value equal to the current one.
     */
    fun bump() { changes.value = changes.value + 1 }

    /**
     * Builds the current schema (version 7) directly, so a fresh install never runs any onUpgrade
     * step.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // sid stays NULL until a push or a server adopt fills it, and every lookup by server id
        // goes through the idx_lists_sid index. group_cid holds a local group cid, not a server
        // id.
        db.execSQL("""CREATE TABLE lists(
              cid TEXT PRIMARY KEY, sid TEXT, name TEXT NOT NULL, color TEXT,
              owner_id TEXT NOT NULL DEFAULT '', revision INTEGER NOT NULL DEFAULT 0,
              deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,
              client_updated_at TEXT, base_revision INTEGER, pos INTEGER NOT NULL DEFAULT 0,
              sort_mode TEXT NOT NULL DEFAULT 'due' CHECK(sort_mode IN ('due','manual')),
              icon TEXT,
              owner_name TEXT, owner_email TEXT,
              group_cid TEXT)""")
        // Groups share the sync columns of lists and tasks, so markPushed, applyDeleted and prune
        // can treat all three tables alike by name.
        db.execSQL("""CREATE TABLE groups(
              cid TEXT PRIMARY KEY, sid TEXT, name TEXT NOT NULL,
              pos INTEGER NOT NULL DEFAULT 0,
              owner_id TEXT NOT NULL DEFAULT '', revision INTEGER NOT NULL DEFAULT 0,
              deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,
              client_updated_at TEXT, base_revision INTEGER)""")
        // list_cid points to the local list cid, never to the server list id. order_hint is text
        // and is sorted as text.
        db.execSQL("""CREATE TABLE tasks(
              cid TEXT PRIMARY KEY, sid TEXT, list_cid TEXT NOT NULL, title TEXT NOT NULL,
              notes TEXT, due_date TEXT, reminder_at TEXT, done INTEGER NOT NULL DEFAULT 0, done_at TEXT,
              order_hint TEXT NOT NULL DEFAULT '', revision INTEGER NOT NULL DEFAULT 0,
              deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,
              client_updated_at TEXT, base_revision INTEGER)""")
        // Shares are keyed by the server list sid, so a list that has never been pushed cannot
        // have share rows. The composite key allows one permission per user and list.
        db.execSQL("CREATE TABLE shares(list_sid TEXT NOT NULL, user_id TEXT NOT NULL, permission TEXT NOT NULL, PRIMARY KEY(list_sid, user_id))")
        // Holds sync state as key/value text; clearSyncCursor removes the 'cursor' key here.
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT)")
        db.execSQL("CREATE INDEX idx_lists_sid ON lists(sid)")
        db.execSQL("CREATE INDEX idx_tasks_sid ON tasks(sid)")
        db.execSQL("CREATE INDEX idx_tasks_list ON tasks(list_cid)")
        db.execSQL("CREATE INDEX idx_groups_sid ON groups(sid)")
    }

    /**
     * The steps are cumulative: an install at version 3 runs the <4, <5, <6 and <7 blocks in that
     * order, and each block adds only what its version introduced.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Schemas older than 2 are rebuilt from onCreate. The early return matters, because the
        // ALTER statements below would then fail on columns that already exist.
        if (oldVersion < 2) {
            // Sehr alte Schemata: alle Tabellen verwerfen und neu anlegen.
            db.execSQL("DROP TABLE IF EXISTS lists")
            db.execSQL("DROP TABLE IF EXISTS tasks")
            db.execSQL("DROP TABLE IF EXISTS shares")
            db.execSQL("DROP TABLE IF EXISTS meta")
            db.execSQL("DROP TABLE IF EXISTS groups")
            onCreate(db)
            return
        }
        // Only version 2 lacks pos. The new column is seeded alphabetically, so manual order
        // starts at 0, 1, 2 in name order, and the upgrade then falls through to the later blocks.
        if (oldVersion == 2) {
            db.execSQL("ALTER TABLE lists ADD COLUMN pos INTEGER NOT NULL DEFAULT 0")
            var i = 0
            // Deleted lists are skipped and keep the default pos 0.
            db.rawQuery("SELECT cid FROM lists WHERE deleted=0 ORDER BY name COLLATE NOCASE", null).use { it ->
                while (it.moveToNext()) {
                    db.execSQL("UPDATE lists SET pos=? WHERE cid=?", arrayOf<Any>(i++, it.getString(0)))
                }
            }
        }
        // Existing rows take the column default 'due', which also satisfies the CHECK constraint.
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE lists ADD COLUMN sort_mode TEXT NOT NULL DEFAULT 'due' CHECK(sort_mode IN ('due','manual'))")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE lists ADD COLUMN icon TEXT")
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE lists ADD COLUMN owner_name TEXT")
            db.execSQL("ALTER TABLE lists ADD COLUMN owner_email TEXT")
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE lists ADD COLUMN group_cid TEXT")
            // IF NOT EXISTS keeps this step from failing if the table is already there.
            db.execSQL("""CREATE TABLE IF NOT EXISTS groups(
                      cid TEXT PRIMARY KEY, sid TEXT, name TEXT NOT NULL,
                      pos INTEGER NOT NULL DEFAULT 0,
                      owner_id TEXT NOT NULL DEFAULT '', revision INTEGER NOT NULL DEFAULT 0,
                      deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,
                      client_updated_at TEXT, base_revision INTEGER)""")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_groups_sid ON groups(sid)")
        }
    }

    // ---- meta ---------------------------------------------------------------
    fun metaGet(key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM meta WHERE key=?", arrayOf(key)
    ).use { it -> if (it.moveToFirst()) it.getString(0) else null }

    /**
     * This is an upsert: an existing key gets its value replaced, and a missing key is inserted.
     */
    fun metaSet(key: String, value: String) {
        writableDatabase.execSQL(
            "INSERT INTO meta(key,value) VALUES(?,?) " +
                "ON CONFLICT(key) DO UPDATE SET value=excluded.value", arrayOf(key, value)
        )
    }

    /** Alles löschen. */
    fun wipeAll() {
        // Clears every table, including meta and so the sync cursor, which means the next sync
        // starts from nothing.
        writableDatabase.apply {
            execSQL("DELETE FROM lists")
            execSQL("DELETE FROM tasks")
            execSQL("DELETE FROM shares")
            execSQL("DELETE FROM meta")
            execSQL("DELETE FROM groups")
        }
        // A single bump after all five deletes, so observers see one change.
        bump()
    }

    /** Nur den Sync-Cursor verwerfen. */
    fun clearSyncCursor() {
        // Only the cursor entry is removed; the other meta keys and all data rows stay.
        writableDatabase.execSQL("DELETE FROM meta WHERE key='cursor'")
        bump()
    }

    // ---- Lesen --------------------------------------------------------------
    fun listsLocal(): List<TaskList> = readableDatabase
        .rawQuery("SELECT * FROM lists WHERE deleted=0 ORDER BY pos ASC, name COLLATE NOCASE", null)
        .use { c ->
            generateSequence { if (c.moveToNext()) c to c.cid() else null }
                .map { (cur, cid) -> listFromCursor(cur, cid) }
                .toList()
        }

    /**
     * A group's id is its server sid when it has one, otherwise its cid, so an unpushed group
     * still has a stable id.
     */
    fun groupsLocal(): List<TaskGroup> = readableDatabase
        .rawQuery("SELECT * FROM groups WHERE deleted=0 ORDER BY pos ASC, name COLLATE NOCASE", null)
        .use { c ->
            generateSequence { if (c.moveToNext()) c to c.cid() else null }
                .map { (cur, cid) ->
                    TaskGroup(
                        id = cur.optString("sid") ?: cid,
                        name = cur.getString(cur.getColumnIndexOrThrow("name")),
                        pos = cur.getInt(cur.getColumnIndexOrThrow("pos")),
                        ownerId = cur.getString(cur.getColumnIndexOrThrow("owner_id")),
                        revision = cur.getInt(cur.getColumnIndexOrThrow("revision")),
                        updatedAt = cur.optString("client_updated_at") ?: "",
                        cid = cid,
                    )
                }
                .toList()
        }

    /** Speichert die Listen-Reihenfolge (pos) gemäß der übergebenen cids. */
    fun reorderListsLocal(orderedCids: List<String>) {
        // Every row in the batch gets the same timestamp, which is read once before the loop.
        val now = nowIsoUtc()
        val db = writableDatabase
        // Inside the transaction, either all positions are written or none are. Lists left out of
        // orderedCids keep their old pos.
        db.beginTransaction()
        try {
            // Positions run 0..n-1 in the given order; for example, [b, a] gives b pos 0 and a pos
            // 1, and both become dirty.
            orderedCids.forEachIndexed { i, cid ->
                db.execSQL("UPDATE lists SET pos=?, dirty=1, client_updated_at=? WHERE cid=?",
                    arrayOf<Any>(i, now, cid))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        bump()
    }

    /**
     * Verteilt eine gemischte Reihenfolge aus Gruppen und Listen auf pos:
     * `grp-<gruppenCid>` setzt `groups.pos` und reiht direkt dahinter die nicht
     * eigens aufgeführten Listen dieser Gruppe ein, `grpempty-…` wird übersprungen,
     * jeder andere Key ist ein Listen-cid. Alle betroffenen Zeilen werden dirty.
     */
    fun applyMixedOrderLocal(orderedKeys: List<String>) {
        // Groups and lists draw from one counter, globalPos, so their pos values interleave across
        // the two tables.
        val now = nowIsoUtc()
        val db = writableDatabase
        val groupToMembers = HashMap<String, ArrayList<String>>()
        // Reads group membership in current pos order before the transaction starts, so members
        // that are not listed keep their relative order.
        db.rawQuery("SELECT cid, group_cid FROM lists WHERE deleted=0 ORDER BY pos, name COLLATE NOCASE", null)
            .use { c ->
                while (c.moveToNext()) {
                    val g = if (c.isNull(1)) null else c.getString(1)
                    if (g != null) groupToMembers.getOrPut(g) { ArrayList() }.add(c.getString(0))
                }
            }
        // Holds every key that was given. A member list found here is placed where its own key
        // appears, not behind its group.
        val grouped = orderedKeys.toHashSet()
        db.beginTransaction()
        try {
            var globalPos = 0
            // Example: keys [grp-A, L2, L1], where group A has L1 and L3. The group gets 0, L1 is
            // skipped because it is listed, L3 gets 1, L2 gets 2 and L1 gets 3.
            for (k in orderedKeys) {
                when {
                    // Placeholder keys for empty groups consume no position.
                    k.startsWith("grpempty-") -> {}
                    // The group row gets the current position, and its unlisted members follow
                    // directly after it.
                    k.startsWith("grp-") -> {
                        val gid = k.removePrefix("grp-")
                        db.execSQL("UPDATE groups SET pos=?, dirty=1, client_updated_at=? WHERE cid=?",
                            arrayOf<Any>(globalPos, now, gid))
                        globalPos++
                        for (member in groupToMembers[gid] ?: emptyList()) {
                            // The skip avoids giving one list two positions, once here and once at
                            // its own key.
                            if (member !in grouped) {
                                db.execSQL("UPDATE lists SET pos=?, dirty=1, client_updated_at=? WHERE cid=?",
                                    arrayOf<Any>(globalPos, now, member))
                                globalPos++
                            }
                        }
                    }
                    else -> {
                        // Any other key is taken as a list cid. A cid with no matching row changes
                        // nothing but still advances globalPos.
                        db.execSQL("UPDATE lists SET pos=?, dirty=1, client_updated_at=? WHERE cid=?",
                            arrayOf<Any>(globalPos, now, k))
                        globalPos++
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        bump()
    }

    /**
     * Returns the new cid. The group stays dirty with a NULL sid until a push sets the sid.
     */
    fun createGroupLocal(name: String, ownerId: String): String {
        val cid = newCid()
        // Appends after the highest existing pos.
        val pos = nextGroupPos()
        writableDatabase.insert("groups", null, ContentValues().apply {
            put("cid", cid); putNull("sid"); put("name", name); put("owner_id", ownerId)
            put("dirty", 1); put("client_updated_at", nowIsoUtc()); put("pos", pos)
        })
        bump()
        return cid
    }

    /**
     * IFNULL makes an empty table give 0; otherwise the result is MAX+1, so a max of 4 gives 5.
     * Deleted rows count too, because there is no deleted filter.
     */
    private fun nextGroupPos(): Int = readableDatabase
        .rawQuery("SELECT IFNULL(MAX(pos),-1)+1 FROM groups", null)
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Like every touch caller, this marks the row dirty and stamps it even if the name is
     * unchanged.
     */
    fun patchGroupLocal(cid: String, name: String) {
        touch("groups", cid) { it.put("name", name) }
    }

    /** Löscht die Gruppe (Soft-Delete); deren Listen werden lose gemacht. */
    fun deleteGroupLocal(cid: String) {
        // A soft delete: the tombstone stays dirty so the next push sends it.
        touch("groups", cid) { it.put("deleted", 1) }
        // Member lists are only detached. They are not marked dirty, so this change alone produces
        // no push for them.
        writableDatabase.execSQL("UPDATE lists SET group_cid=NULL WHERE group_cid=?", arrayOf(cid))
        bump()
    }

    /** Ordnet eine Liste einer Gruppe zu (groupCid=null = lose). */
    fun setListGroupLocal(listCid: String, groupCid: String?) {
        // null is written as SQL NULL, so the list becomes ungrouped rather than left unchanged.
        touch("lists", listCid) { cv ->
            if (groupCid == null) cv.putNull("group_cid") else cv.put("group_cid", groupCid)
        }
    }

    /**
     * Manuelle Aufgaben-Reihenfolge: die Reihenfolge der cids ergibt fortlaufende
     * order_hint-Werte; dirty → wird gepusht. Alles in einer Transaktion, ein bump.
     */
    fun reorderTasksLocal(orderedCids: List<String>) {
        // One timestamp is used for the whole batch, read before the loop.
        val now = nowIsoUtc()
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Hints are 1-based and zero-padded to eight digits (index 0 gives "00000001", index
            // 11 gives "00000012"), so text order matches numeric order. Deleted cids are skipped
            // but still use up their index.
            orderedCids.forEachIndexed { i, cid ->
                val hint = String.format("%08d", i + 1)
                db.execSQL("UPDATE tasks SET order_hint=?, dirty=1, client_updated_at=? WHERE cid=? AND deleted=0",
                    arrayOf(hint, now, cid))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        bump()
    }

    /** Anzahl offener (nicht erledigter, nicht gelöschter) Aufgaben je Liste. */
    fun openCounts(): Map<String, Int> = readableDatabase.rawQuery(
        "SELECT list_cid, COUNT(*) FROM tasks WHERE deleted=0 AND done=0 GROUP BY list_cid",
        null
    ).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toMap()
    }

    /** Anstehende Aufgaben (nicht erledigt, mit Fälligkeitsdatum), nach
     *  Fälligkeit sortiert. */
    fun upcomingTasksLocal(): List<Task> = readableDatabase.rawQuery(
        """SELECT * FROM tasks
               WHERE deleted=0 AND done=0 AND due_date IS NOT NULL
               ORDER BY due_date ASC, order_hint ASC""",
        null
    ).use { c ->
        generateSequence { if (c.moveToNext()) c to c.cid() else null }
            .map { (cur, cid) -> taskFromCursor(cur, cid) }.toList()
    }

    /**
     * Suche über Titel UND Notiz, auf alle für `userId` sichtbaren Listen
     * eingegrenzt (eigene + geteilte, wie [listVisibleTo]). Aufgaben ohne
     * Fälligkeit kommen zuletzt, sonst nach Fälligkeit und Reihung.
     */
    fun searchTasksLocal(query: String, userId: String): List<Task> {
        // LIKE-Platzhalter (%, _) und Rückstrich maskieren.
        val pat = "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        // Wildcards in the query are escaped with a backslash, so "50%" becomes "%50\%%" and
        // matches a literal percent sign. The user id is bound twice: an empty userId cannot match
        // by owner and relies on shares only. (due_date IS NULL) is 0 for dated tasks, so dated
        // tasks sort first.
        return readableDatabase.rawQuery(
            """SELECT t.* FROM tasks t JOIN lists l ON l.cid = t.list_cid
               WHERE t.deleted=0 AND l.deleted=0
                 AND ((l.owner_id=? AND ?!='')
                      OR (l.sid IS NOT NULL AND l.sid IN
                          (SELECT list_sid FROM shares WHERE user_id=?)))
                 AND (t.title LIKE ? ESCAPE '\' OR t.notes LIKE ? ESCAPE '\')
               ORDER BY (t.due_date IS NULL) ASC, t.due_date ASC, t.order_hint ASC""",
            arrayOf(userId, userId, userId, pat, pat)
        ).use { c ->
            generateSequence { if (c.moveToNext()) c to c.cid() else null }
                .map { (cur, cid) -> taskFromCursor(cur, cid) }.toList()
        }
    }

    /**
     * Returns deleted lists as well, because there is no deleted filter.
     */
    fun listByCid(cid: String): TaskList? = readableDatabase
        .rawQuery("SELECT * FROM lists WHERE cid=?", arrayOf(cid))
        .use { if (!it.moveToNext()) null else listFromCursor(it, it.cid()) }

    /**
     * Liste NUR dann liefern, wenn der Nutzer sie sehen darf: eigene Liste (owner)
     * ODER geteilt (shares.user_id). listByCid allein würde jede Liste liefern.
     */
    fun listVisibleTo(cid: String, userId: String): TaskList? {
        // The return null inside use leaves listVisibleTo at once, and use still closes the
        // cursor. Deleted lists are never returned.
        val (list, listSid) = readableDatabase
            .rawQuery("SELECT * FROM lists WHERE cid=? AND deleted=0", arrayOf(cid))
            .use { if (!it.moveToNext()) return null else (listFromCursor(it, it.cid()) to it.optString("sid")) }
        // An empty userId never counts as owner, so lists with the default empty owner_id are not
        // visible through this check.
        if (list.ownerId == userId && userId.isNotEmpty()) return list
        // A share check is possible only for pushed lists, since shares are keyed by sid.
        if (!listSid.isNullOrEmpty()) {
            val shared = readableDatabase.rawQuery(
                "SELECT 1 FROM shares WHERE list_sid=? AND user_id=?", arrayOf(listSid, userId)
            ).use { it.moveToFirst() }
            if (shared) return list
        }
        return null
    }

    /**
     * There is no ORDER BY, so the order of rows is whatever SQLite returns.
     */
    fun tasksLocal(listCid: String): List<Task> = readableDatabase.rawQuery(
        "SELECT * FROM tasks WHERE list_cid=? AND deleted=0", arrayOf(listCid)
    ).use { c -> generateSequence { if (c.moveToNext()) c to c.cid() else null }
        .map { (cur, cid) -> taskFromCursor(cur, cid) }.toList() }

    /**
     * Without a sid no share row can exist, so the query is skipped.
     */
    fun sharesFor(listSid: String?): List<Share> {
        if (listSid.isNullOrEmpty()) return emptyList()
        return readableDatabase.rawQuery(
            "SELECT * FROM shares WHERE list_sid=?", arrayOf(listSid)
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }
                .map { Share(listSid, c.getString(c.getColumnIndexOrThrow("user_id")), c.getString(c.getColumnIndexOrThrow("permission"))) }
                .toList()
        }
    }

    /**
     * cids aller nicht gelöschten Listen mit mindestens einer echten Freigabe
     * (Zeile mit nicht-leerer user_id), aus der lokalen Spiegelung.
     */
    fun sharedCids(): Set<String> {
        // A LinkedHashSet keeps the query's row order while DISTINCT already removes duplicates.
        val out = LinkedHashSet<String>()
        readableDatabase.rawQuery(
            "SELECT DISTINCT l.cid FROM lists l JOIN shares s ON s.list_sid = l.sid " +
                "WHERE l.deleted=0 AND l.sid IS NOT NULL AND l.sid != '' AND s.user_id != ''",
            null
        ).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }

    /**
     * Replaces the list's shares completely: old rows are deleted first, then the given ones
     * inserted. A second entry with the same userId breaks the primary key, so
     * SQLiteDatabase.insert returns -1 for it and the first entry is kept.
     */
    fun setShares(listSid: String, shares: List<Share>) {
        writableDatabase.apply {
            delete("shares", "list_sid=?", arrayOf(listSid))
            shares.forEach {
                insert("shares", null, ContentValues().apply {
                    put("list_sid", listSid); put("user_id", it.userId); put("permission", it.permission)
                })
            }
        }
        bump()
    }

    /** Anzahl lokaler ungepushter Listen- und Task-Änderungen. */
    fun pendingCount(): Int {
        // Adds the two counts in one query. Dirty group rows are not counted.
        var n = 0
        readableDatabase.rawQuery(
            "SELECT (SELECT COUNT(*) FROM lists WHERE dirty=1) + " +
                "(SELECT COUNT(*) FROM tasks WHERE dirty=1)", null
        ).use { if (it.moveToFirst()) n = it.getInt(0) }
        return n
    }

    // ---- Mapping ------------------------------------------------------------
    private fun Cursor.cid() = getString(getColumnIndexOrThrow("cid"))

    /**
     * id is the server sid when there is one, otherwise the cid. sortMode falls back to 'due' when
     * the column is NULL.
     */
    private fun listFromCursor(c: Cursor, cid: String) = TaskList(
        id = c.optString("sid") ?: cid,
        name = c.getString(c.getColumnIndexOrThrow("name")),
        color = c.optString("color"),
        ownerId = c.getString(c.getColumnIndexOrThrow("owner_id")),
        revision = c.getInt(c.getColumnIndexOrThrow("revision")),
        updatedAt = c.optString("client_updated_at") ?: "",
        cid = cid,
        sortMode = c.optString("sort_mode") ?: "due",
        icon = c.optString("icon"),
        ownerName = c.optString("owner_name"),
        ownerEmail = c.optString("owner_email"),
        groupCid = c.optString("group_cid"),
        pos = c.getInt(c.getColumnIndexOrThrow("pos")),
    )

    /**
     * listId carries the local list cid, not a server id, and clientId is the task's own cid.
     */
    private fun taskFromCursor(c: Cursor, cid: String) = Task(
        id = c.optString("sid") ?: cid,
        listId = c.getString(c.getColumnIndexOrThrow("list_cid")),
        title = c.getString(c.getColumnIndexOrThrow("title")),
        notes = c.optString("notes"),
        dueDate = c.optString("due_date"),
        reminderAt = c.optString("reminder_at"),
        done = c.getInt(c.getColumnIndexOrThrow("done")) != 0,
        doneAt = c.optString("done_at"),
        orderHint = c.getString(c.getColumnIndexOrThrow("order_hint")),
        revision = c.getInt(c.getColumnIndexOrThrow("revision")),
        clientId = cid,
    )

    /**
     * Turns SQL NULL into a Kotlin null. A missing column throws IllegalArgumentException through
     * getColumnIndexOrThrow.
     */
    private fun Cursor.optString(col: String): String? {
        val i = getColumnIndexOrThrow(col)
        return if (isNull(i)) null else getString(i)
    }

    // ---- Lokale Mutationen --------------------------------------------------
    fun createListLocal(name: String, color: String?, ownerId: String, icon: String? = null): String {
        // The cid is created on the client, so the list can be referenced before the server knows
        // it.
        val cid = newCid()
        // The new list is placed after the highest pos, so it shows up last in manual order.
        val pos = nextListPos()
        writableDatabase.insert("lists", null, ContentValues().apply {
            put("cid", cid); putNull("sid"); put("name", name); put("owner_id", ownerId)
            if (color == null) putNull("color") else put("color", color)
            if (icon == null) putNull("icon") else put("icon", icon)
            put("dirty", 1); put("client_updated_at", nowIsoUtc()); put("pos", pos)
        })
        bump()
        return cid
    }

    /** Position für neue Listen: hinter der bisher größten pos. */
    private fun nextListPos(): Int {
        // An empty table gives 0, otherwise MAX(pos)+1. Deleted rows also count.
        return readableDatabase.rawQuery("SELECT IFNULL(MAX(pos),-1)+1 FROM lists", null)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Parameters that are null leave their column unchanged. The clear flags are needed because
     * null alone cannot mean "set to NULL".
     */
    fun patchListLocal(cid: String, name: String? = null, color: String? = null,
                       clearColor: Boolean = false, sortMode: String? = null,
                       icon: String? = null, clearIcon: Boolean = false) {
        touch("lists", cid) {
            if (name != null) it.put("name", name)
            // A clear flag takes priority over a value given at the same time.
            when { clearColor -> it.putNull("color"); color != null -> it.put("color", color) }
            sortMode?.let { sm -> it.put("sort_mode", sm) }
            when { clearIcon -> it.putNull("icon"); icon != null -> it.put("icon", icon) }
        }
    }

    /** Lokales Löschen (Tombstone), damit der Push es weiter an den Server reicht. */
    fun deleteListLocal(cid: String) {
        // The tombstone row stays dirty so the push reports the deletion.
        touch("lists", cid) { it.put("deleted", 1) }
        // Nicht-dirty Tasks der Liste ebenfalls als gelöscht markieren.
        writableDatabase.execSQL("UPDATE tasks SET deleted=1 WHERE list_cid=? AND dirty=0", arrayOf(cid))
        bump()
    }

    /**
     * Entfernt eine fremde Liste samt ihrer Tasks und Shares lokal endgültig
     * (ohne Tombstone/Push). Gibt die cids der Tasks mit gesetztem reminderAt zurück.
     */
    fun purgeForeignList(listCid: String): List<String> {
        // Reminder cids are gathered before deleting, because the rows are gone afterwards.
        val taskCids = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT cid FROM tasks WHERE list_cid=? AND reminder_at IS NOT NULL", arrayOf(listCid),
        ).use { c -> while (c.moveToNext()) taskCids.add(c.getString(0)) }
        // A hard delete with no tombstone and nothing dirty, so none of it is pushed.
        writableDatabase.apply {
            beginTransaction()
            try {
                // Erst die Shares der Liste, dann alle Tasks und schließlich die Liste selbst.
                execSQL("DELETE FROM shares WHERE list_sid IN (SELECT sid FROM lists WHERE cid=?)", arrayOf(listCid))
                execSQL("DELETE FROM tasks WHERE list_cid=?", arrayOf(listCid))
                execSQL("DELETE FROM lists WHERE cid=?", arrayOf(listCid))
                setTransactionSuccessful()
            } finally { endTransaction() }
        }
        bump()
        return taskCids
    }

    /**
     * due_date and reminder_at are stored as given, with no normalizing.
     */
    fun createTaskLocal(listCid: String, title: String, dueDate: String?, reminderAt: String? = null): String {
        val cid = newCid()
        writableDatabase.insert("tasks", null, ContentValues().apply {
            put("cid", cid); putNull("sid"); put("list_cid", listCid); put("title", title)
            if (dueDate == null) putNull("due_date") else put("due_date", dueDate)
            if (reminderAt == null) putNull("reminder_at") else put("reminder_at", reminderAt)
            put("order_hint", newOrderHint()); put("done", 0)
            put("dirty", 1); put("client_updated_at", nowIsoUtc())
        })
        bump()
        return cid
    }

    /**
     * The clear flags take priority over the matching value parameters.
     */
    fun patchTaskLocal(cid: String, title: String? = null, notes: String? = null, clearNotes: Boolean = false,
                       done: Boolean? = null, dueDate: String? = null, clearDue: Boolean = false,
                       reminderAt: String? = null, clearReminder: Boolean = false) {
        touch("tasks", cid) {
            if (title != null) it.put("title", title)
            when { clearNotes -> it.putNull("notes"); notes != null -> it.put("notes", notes) }
            // Setting done stamps done_at with the current time; clearing done sets done_at to
            // NULL.
            if (done != null) { it.put("done", if (done) 1 else 0); it.put("done_at", if (done) nowIsoUtc() else null) }
            when { clearDue -> it.putNull("due_date"); dueDate != null -> it.put("due_date", dueDate) }
            when { clearReminder -> it.putNull("reminder_at"); reminderAt != null -> it.put("reminder_at", reminderAt) }
        }
    }

    /**
     * A soft delete: the row stays as a dirty tombstone so the push sends it.
     */
    fun deleteTaskLocal(cid: String) { touch("tasks", cid) { it.put("deleted", 1) } }

    /**
     * Tombstont alle bereits erledigten (noch nicht gelöschten) Aufgaben einer Liste.
     * Gibt die cids der betroffenen Aufgaben zurück.
     */
    fun deleteDoneTasksLocal(listCid: String): List<String> {
        // The select uses the same filter as the update below, so the returned ids are exactly the
        // rows that get tombstoned.
        val ids = readableDatabase.rawQuery(
            "SELECT cid FROM tasks WHERE list_cid=? AND deleted=0 AND done=1", arrayOf(listCid),
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        // When no task matches, nothing is written and there is no bump.
        if (ids.isEmpty()) return ids
        // The update marks the rows dirty and stamps them itself, without touch, so there is one
        // bump for the whole set.
        writableDatabase.update("tasks", ContentValues().apply {
            put("deleted", 1); put("dirty", 1); put("client_updated_at", nowIsoUtc())
        }, "list_cid=? AND deleted=0 AND done=1", arrayOf(listCid))
        bump()
        return ids
    }

    /**
     * Shared path for single-row edits: the mutate lambda fills in the fields, then dirty and the
     * timestamp are always added. An unknown cid updates no row but still bumps.
     */
    private fun touch(table: String, cid: String, mutate: (ContentValues) -> Unit) {
        val cv = ContentValues().also(mutate)
        // This client_updated_at is the value markPushed compares later, and the one adoptServer
        // uses for last-writer-wins.
        cv.put("dirty", 1); cv.put("client_updated_at", nowIsoUtc())
        writableDatabase.update(table, cv, "cid=?", arrayOf(cid))
        bump()
    }

    // ---- Push ---------------------------------------------------------------
    /** Alle ungepushten Änderungen (Listen, Gruppen, Tasks) als DirtyRows. */
    fun dirtyRows(): List<DirtyRow> {
        // Lists come first, then groups, then tasks, so a new list appears before the tasks that
        // reference it by listClientId.
        val out = mutableListOf<DirtyRow>()
        readableDatabase.rawQuery("SELECT * FROM lists WHERE dirty=1", null).use {
            while (it.moveToNext()) {
                val fields = JSONObject().put("name", it.getString(it.getColumnIndexOrThrow("name")))
                val cc = it.getColumnIndexOrThrow("color")
                // JSONObject.NULL keeps the key with a JSON null; put with a Kotlin null would
                // remove the key instead.
                fields.put("color", if (it.isNull(cc)) JSONObject.NULL else it.getString(cc))
                fields.put("pos", it.getInt(it.getColumnIndexOrThrow("pos")))
                fields.put("sortMode", it.optString("sort_mode") ?: "due")
                val ic = it.getColumnIndexOrThrow("icon")
                fields.put("icon", if (it.isNull(ic)) JSONObject.NULL else it.getString(ic))
                // Gruppen-Zuordnung pushen: group_cid ist lokal ein Gruppen-cid →
                // auf die Gruppen-sid des Servers abbilden (null = lose).
                val gc = it.getColumnIndexOrThrow("group_cid")
                // If the group has no sid yet, groupId is left out of the fields entirely, rather
                // than sent as null.
                if (it.isNull(gc)) fields.put("groupId", JSONObject.NULL)
                else groupSidOf(it.getString(gc))?.let { gid -> fields.put("groupId", gid) }
                // Arguments are kind, cid, sid, deleted flag, timestamp, base revision and fields.
                // A missing timestamp falls back to the current time.
                out.add(DirtyRow("list", it.cid(), it.optString("sid"),
                    it.getInt(it.getColumnIndexOrThrow("deleted")) != 0,
                    it.optString("client_updated_at") ?: nowIsoUtc(),
                    it.intOrNull("base_revision"), fields))
            }
        }
        // Groups send only name and pos, plus the shared sync data.
        readableDatabase.rawQuery("SELECT * FROM groups WHERE dirty=1", null).use {
            while (it.moveToNext()) {
                val fields = JSONObject()
                    .put("name", it.getString(it.getColumnIndexOrThrow("name")))
                    .put("pos", it.getInt(it.getColumnIndexOrThrow("pos")))
                out.add(DirtyRow("group", it.cid(), it.optString("sid"),
                    it.getInt(it.getColumnIndexOrThrow("deleted")) != 0,
                    it.optString("client_updated_at") ?: nowIsoUtc(),
                    it.intOrNull("base_revision"), fields))
            }
        }
        // Nullable task fields go through objOrNull, so they appear as JSON null rather than being
        // left out.
        readableDatabase.rawQuery("SELECT * FROM tasks WHERE dirty=1", null).use {
            while (it.moveToNext()) {
                val fields = JSONObject()
                    .put("title", it.getString(it.getColumnIndexOrThrow("title")))
                    .put("notes", it.objOrNull("notes"))
                    .put("dueDate", it.objOrNull("due_date"))
                    .put("reminderAt", it.objOrNull("reminder_at"))
                    .put("done", it.getInt(it.getColumnIndexOrThrow("done")) != 0)
                    .put("orderHint", it.getString(it.getColumnIndexOrThrow("order_hint")))
                // The list's sid is looked up per task row, so a list pushed earlier in the same
                // cycle is referenced by its server id.
                val listCid = it.getString(it.getColumnIndexOrThrow("list_cid"))
                val listSid = listSidOf(listCid)
                // Wenn die Liste noch nicht gepusht ist (sid fehlt) -> per listClientId referenzieren.
                if (listSid != null) fields.put("listId", listSid)
                else fields.put("listClientId", listCid)
                out.add(DirtyRow("task", it.cid(), it.optString("sid"),
                    it.getInt(it.getColumnIndexOrThrow("deleted")) != 0,
                    it.optString("client_updated_at") ?: nowIsoUtc(),
                    it.intOrNull("base_revision"), fields))
            }
        }
        return out
    }

    /**
     * Returns null both for an unknown cid and for a list without a sid.
     */
    private fun listSidOf(listCid: String): String? = readableDatabase
        .rawQuery("SELECT sid FROM lists WHERE cid=?", arrayOf(listCid))
        .use { if (it.moveToFirst()) it.optString("sid") else null }

    /**
     * Keeps NULL apart from 0, which getInt alone would return for a NULL base_revision.
     */
    private fun Cursor.intOrNull(col: String): Int? {
        val i = getColumnIndexOrThrow(col)
        return if (isNull(i)) null else getInt(i)
    }

    /**
     * Returns JSONObject.NULL for SQL NULL, so the key stays in the JSON payload.
     */
    private fun Cursor.objOrNull(col: String): Any {
        val i = getColumnIndexOrThrow(col)
        return if (isNull(i)) JSONObject.NULL else getString(i)
    }

    /** Nach erfolgreichem Push: sid setzen, revision übernehmen, dirty=0. */
    fun markPushed(kind: String, cid: String, sid: String?, revision: Int?, clientUpdatedAt: String) {
        // Any kind other than "list" or "group" goes to the tasks table.
        val table = if (kind == "list") "lists" else if (kind == "group") "groups" else "tasks"
        val cv = ContentValues()
        if (sid != null) cv.put("sid", sid)
        // revision also becomes base_revision, so the next edit is based on the revision the
        // server just accepted.
        if (revision != null) { cv.put("revision", revision); cv.put("base_revision", revision) }
        // Skips the write when there is neither a sid nor a revision to store.
        if (cv.size() > 0) writableDatabase.update(table, cv, "cid=?", arrayOf(cid))
        // Only the pushed version turns clean: a row edited after dirtyRows read it has a newer
        // client_updated_at and stays dirty, so that edit goes out with the next push.
        writableDatabase.update(table, ContentValues().apply { put("dirty", 0) },
            "cid=? AND client_updated_at=?", arrayOf(cid, clientUpdatedAt))
    }

    /** Eingehende Server-Entität lokal übernehmen (Upsert). */
    fun adoptServer(kind: String, o: JSONObject) {
        // getString throws a JSONException if the entity has no id.
        val sid = o.getString("id")
        // A JSON null or a missing clientId both end up as a Kotlin null.
        val clientId = if (o.isNull("clientId")) null else o.optString("clientId", null)
        val table = if (kind == "list") "lists" else if (kind == "group") "groups" else "tasks"
        // Matches by server sid or by the client cid the server echoes back, so a row pushed
        // locally is found even before its sid was stored.
        val existing = findRow(table, sid, clientId)  // [dirty, clientUpdatedAt, sid, cid]

        // LWW: ist die lokale Dirty-Zeile neuer, lokal behalten (nur fehlende sid nachtragen).
        val incomingUpdatedAt = normIso(o.optString("updatedAt", "")) ?: ""
        // Any non-null deletedAt marks the row as a tombstone.
        val deleted = if (o.isNull("deletedAt")) 0 else 1
        // Last-writer-wins applies only to dirty local rows; clean rows always take the server
        // version.
        if (existing != null && existing[0] == "1") {
            val localUpdatedAt = normIso(existing[1]) ?: ""
            // Both sides have the fixed-width UTC format, so comparing the strings follows time
            // order. A tie goes to the server, and an unparsable incoming time becomes "", so any
            // parsable dirty local time beats it.
            if (localUpdatedAt > incomingUpdatedAt) {
                // Only the missing sid is filled in. The row stays dirty so its newer edit is
                // still pushed.
                if (existing[2] == null && sid.isNotEmpty()) {
                    writableDatabase.execSQL("UPDATE $table SET sid=? WHERE cid=?", arrayOf(sid, existing[3]))
                }
                return
            }
        }

        // Uses the existing cid, otherwise the server's clientId, otherwise a fresh UUID.
        val cid = existing?.get(3) ?: (clientId ?: newCid())
        when (kind) {
            "group" -> {
                // The pos argument is bound twice for the CASE: a missing pos defaults to -1, so
                // the row is placed after the current maximum. On conflict, excluded.pos holds
                // that computed value. The server row is always stored with dirty=0.
                writableDatabase.execSQL("""INSERT INTO groups(cid,sid,name,owner_id,revision,deleted,dirty,client_updated_at,base_revision,pos)
                  VALUES(?,?,?,?,?,?,?,?,?,CASE WHEN ? >= 0 THEN ? ELSE (SELECT IFNULL(MAX(pos),-1)+1 FROM groups) END)
                  ON CONFLICT(cid) DO UPDATE SET sid=excluded.sid,name=excluded.name,
                    owner_id=excluded.owner_id,revision=excluded.revision,deleted=excluded.deleted,
                    dirty=0,client_updated_at=excluded.client_updated_at,base_revision=excluded.base_revision,
                    pos=excluded.pos""",
                    arrayOf(cid, sid, o.getString("name"), o.optString("ownerId", ""),
                        o.optInt("revision", 1), deleted, 0, incomingUpdatedAt,
                        o.optInt("revision", 1), o.optInt("pos", -1), o.optInt("pos", -1)))
                // Gelöschte Gruppe -> deren Listen lose machen.
                if (deleted == 1) writableDatabase.execSQL(
                    "UPDATE lists SET group_cid=NULL WHERE group_cid=?", arrayOf(cid))
            }
            "list" -> {
                // lokale Gruppen-Zuordnung: fehlt das Feld, bestehende behalten; sonst setzen.
                val keepGroup = existing?.get(3)?.let { existingGroupCid(it) }
                // A missing groupId keeps the local assignment, and a JSON null ungroups the list.
                // A sid with no local group also gives null.
                val groupCid = if (o.has("groupId"))
                    (if (o.isNull("groupId")) null else groupCidOfSid(o.getString("groupId")))
                else keepGroup
                // Same upsert pattern as for groups: a missing pos is appended at the end, and the
                // row is stored clean.
                writableDatabase.execSQL("""INSERT INTO lists(cid,sid,name,color,owner_id,revision,deleted,dirty,client_updated_at,base_revision,pos,sort_mode,icon,owner_name,owner_email,group_cid)
                  VALUES(?,?,?,?,?,?,?,?,?,?,CASE WHEN ? >= 0 THEN ? ELSE (SELECT IFNULL(MAX(pos),-1)+1 FROM lists) END,?,?,?,?,?)
                  ON CONFLICT(cid) DO UPDATE SET sid=excluded.sid,name=excluded.name,color=excluded.color,
                    owner_id=excluded.owner_id,revision=excluded.revision,deleted=excluded.deleted,
                    dirty=0,client_updated_at=excluded.client_updated_at,base_revision=excluded.base_revision,
                    pos=excluded.pos,sort_mode=excluded.sort_mode,icon=excluded.icon,
                    owner_name=excluded.owner_name,owner_email=excluded.owner_email,
                    group_cid=excluded.group_cid""",
                    arrayOf<Any?>(cid, sid, o.getString("name"),
                        if (o.isNull("color")) null else o.optString("color", null),
                        o.optString("ownerId", ""), o.optInt("revision", 1), deleted, 0, incomingUpdatedAt,
                        o.optInt("revision", 1), o.optInt("pos", -1), o.optInt("pos", -1),
                        o.optString("sortMode", "due"),
                        if (o.isNull("icon")) null else o.optString("icon", null),
                        if (o.isNull("ownerName")) null else o.optString("ownerName", null),
                        if (o.isNull("ownerEmail")) null else o.optString("ownerEmail", null),
                        groupCid))
            }
            else -> {
                // listId sid -> listCid.
                val listSid = o.getString("listId")
                // A task whose list is not yet known gets a clean stub list under the server sid.
                // A later adoptServer of that list finds it through findRow by sid, and the upsert
                // then replaces the name "(Liste)" and the empty owner.
                val listCid = listCidOfSid(listSid)
                    ?: run {
                        // Liste unbekannt -> Platzhalter-Liste anlegen.
                        val stub = newCid()
                        // dirty=0, so the stub list is never pushed.
                        writableDatabase.execSQL(
                            "INSERT OR IGNORE INTO lists(cid,sid,name,owner_id,revision,deleted,dirty,pos) VALUES(?,?,?, '',1,0,0,(SELECT IFNULL(MAX(pos),-1)+1 FROM lists))",
                            arrayOf(stub, listSid, "(Liste)"))
                        stub
                    }
                // Only reminderAt is normalized through normIso. dueDate and doneAt are stored as
                // they arrive.
                writableDatabase.execSQL("""INSERT INTO tasks(cid,sid,list_cid,title,notes,due_date,reminder_at,done,done_at,order_hint,revision,deleted,dirty,client_updated_at,base_revision)
                  VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                  ON CONFLICT(cid) DO UPDATE SET sid=excluded.sid,list_cid=excluded.list_cid,title=excluded.title,
                    notes=excluded.notes,due_date=excluded.due_date,reminder_at=excluded.reminder_at,done=excluded.done,done_at=excluded.done_at,
                    order_hint=excluded.order_hint,revision=excluded.revision,deleted=excluded.deleted,
                    dirty=0,client_updated_at=excluded.client_updated_at,base_revision=excluded.base_revision""",
                    arrayOf<Any?>(cid, sid, listCid, o.getString("title"),
                        if (o.isNull("notes")) null else o.optString("notes", null),
                        if (o.isNull("dueDate")) null else o.optString("dueDate", null),
                        normIso(if (o.isNull("reminderAt")) null else o.optString("reminderAt", null)),
                        if (o.optBoolean("done", false)) 1 else 0,
                        if (o.isNull("doneAt")) null else o.optString("doneAt", null),
                        o.optString("orderHint", ""), o.optInt("revision", 1), deleted, 0,
                        incomingUpdatedAt, o.optInt("revision", 1)))
            }
        }
        // Bumps once per adopted entity, and the early return for a kept local row skips the bump.
        bump()
    }

    /**
     * Returns the first cid with that sid, or null.
     */
    private fun listCidOfSid(sid: String): String? = readableDatabase
        .rawQuery("SELECT cid FROM lists WHERE sid=?", arrayOf(sid))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    /** Gruppen-sid -> lokaler Gruppen-cid (null = unbekannte Gruppe). */
    private fun groupCidOfSid(sid: String): String? = readableDatabase
        .rawQuery("SELECT cid FROM groups WHERE sid=?", arrayOf(sid))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    /** Gruppen-cid -> Gruppen-sid (null = nicht gepusht/unbekannt). */
    private fun groupSidOf(groupCid: String): String? = readableDatabase
        .rawQuery("SELECT sid FROM groups WHERE cid=?", arrayOf(groupCid))
        .use { if (it.moveToFirst()) it.optString("sid") else null }

    /**
     * Reads the list's current group before the upsert overwrites it, so a server list without
     * groupId keeps its group.
     */
    private fun existingGroupCid(listCid: String): String? = readableDatabase
        .rawQuery("SELECT group_cid FROM lists WHERE cid=?", arrayOf(listCid))
        .use { if (it.moveToFirst()) it.optString("group_cid") else null }

    /** [dirty, client_updated_at, sid, cid] der lokalen Zeile (Match per sid oder cid). */
    private fun findRow(table: String, sid: String, srvCid: String?): Array<String?>? {
        // The ?!='' guard stops an empty sid from matching rows by sid. A null client id is bound
        // as an empty string for the cid test.
        val sel = "SELECT dirty, client_updated_at, sid, cid FROM $table WHERE (sid=? AND ?!='') OR (cid=?)"
        // The first matching row wins when the sid matches one row and the cid another.
        return readableDatabase.rawQuery(sel, arrayOf(sid, sid, srvCid ?: "")).use {
            if (it.moveToFirst()) arrayOf(
                it.getInt(0).toString(),
                if (it.isNull(1)) null else it.getString(1),
                if (it.isNull(2)) null else it.getString(2),
                it.getString(3),
            ) else null
        }
    }

    /** Server meldete Tombstone für sid -> lokal als gelöscht markieren (falls nicht dirty). */
    fun applyDeleted(kind: String, sid: String) {
        // The same kind-to-table mapping as in markPushed: anything else means tasks.
        val table = if (kind == "list") "lists" else if (kind == "group") "groups" else "tasks"
        // Dirty rows are left alone, so a pending local edit is not overwritten by the server
        // tombstone.
        writableDatabase.execSQL("UPDATE $table SET deleted=1 WHERE sid=? AND dirty=0", arrayOf(sid))
        // Clean tasks of the list with that sid are tombstoned too, without being marked dirty.
        if (kind == "list") writableDatabase.execSQL(
            "UPDATE tasks SET deleted=1 WHERE list_cid IN (SELECT cid FROM lists WHERE sid=?) AND dirty=0", arrayOf(sid))
        // Gelöschte Gruppe -> deren Listen lose machen.
        if (kind == "group") readableDatabase.rawQuery("SELECT cid FROM groups WHERE sid=?", arrayOf(sid))
            .use { while (it.moveToNext()) writableDatabase.execSQL("UPDATE lists SET group_cid=NULL WHERE group_cid=?", arrayOf(it.getString(0))) }
        // Bumps even when no row matched the sid.
        bump()
    }

    // ---- Reminder -----------------------------------------------------------
    fun taskByCid(cid: String): Task? = readableDatabase
        .rawQuery("SELECT * FROM tasks WHERE cid=? AND deleted=0", arrayOf(cid))
        .use { if (it.moveToNext()) taskFromCursor(it, it.cid()) else null }

    /** Alle offenen lokalen Tasks mit gesetztem reminderAt. */
    fun pendingReminders(): List<Task> = readableDatabase
        .rawQuery(
            "SELECT * FROM tasks WHERE deleted=0 AND done=0 AND reminder_at IS NOT NULL", null
        ).use { c -> generateSequence { if (c.moveToNext()) c to c.cid() else null }
            .map { (cur, cid) -> taskFromCursor(cur, cid) }.toList() }

    // ---- Pull-Reconciliation ------------------------------------------------
    /**
     * Nach einem vollen Pull: alle nicht-dirty Zeilen der Tabelle löschen, deren sid
     * nicht in [seen] vorkommt (auch solche ohne sid).
     */
    private fun prune(table: String, seen: Set<String>) {
        // With an empty set there is nothing to keep, so every clean row is deleted, including
        // rows without a sid.
        if (seen.isEmpty()) {
            // Server meldet gar keine Zeilen: alle sauberen (nicht-dirty) loeschen.
            writableDatabase.execSQL("DELETE FROM $table WHERE dirty=0")
            return
        }
        // Each sid is quoted and inner quotes are doubled, so O'x becomes 'O''x' inside the IN
        // list.
        val list = seen.joinToString(",") { "'" + it.replace("'", "''") + "'" }
        writableDatabase.execSQL(
            "DELETE FROM $table WHERE dirty=0 AND (sid IS NULL OR sid NOT IN ($list))")
    }

    /** Aufraeumen nach vollem Pull. [seenListSids]/[seenTaskSids]/[seenGroupSids] = die im
     *  Pull gelieferten Server-sids; lokale Zeilen mit fremder sid werden verworfen. */
    fun pruneAfterFullPull(seenListSids: Set<String>, seenTaskSids: Set<String>, seenGroupSids: Set<String> = emptySet()) {
        // Dirty rows are never pruned, so unpushed local work survives a full pull.
        prune("lists", seenListSids)
        prune("tasks", seenTaskSids)
        // With the default empty seenGroupSids, every clean group row is deleted.
        prune("groups", seenGroupSids)
        bump()
    }

    /**
     * Timestamp and id helpers without instance state, usable without a LocalStore.
     */
    companion object {
        // Fester UTC-Zeitstempel mit Millisekunden, unabhängig von Locale/Default-TZ.
        val TS_FMT_PUBLIC: DateTimeFormatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'")
                .withZone(ZoneOffset.UTC)

        /**
         * Always produces the same fixed-width UTC form with milliseconds, which keeps the string
         * comparisons in adoptServer in time order.
         */
        fun nowIsoUtc(): String =
            TS_FMT_PUBLIC.format(Instant.now())

        /**
         * Random UUID text, used as the primary key for every locally created row.
         */
        fun newCid(): String = UUID.randomUUID().toString()

        /**
         * Normalisiert einen ISO-8601-Zeitpunkt auf das Format von [TS_FMT_PUBLIC].
         * Bei null oder unparsbarem Input null.
         */
        fun normIso(s: String?): String? {
            // null passes straight through as null.
            if (s == null) return null
            // Instant.parse accepts the ISO form ending in Z; a time given to seconds only gets
            // ".000", so both sides of a comparison have the same width. Any parse error gives
            // null.
            return try { TS_FMT_PUBLIC.format(Instant.parse(s)) } catch (_: Throwable) { null }
        }
    }
}
