/*
 * Lists, groups and tasks of the REST server stand-in (see TodoServer.kt), with shares, share
 * links, the sync change log and the CSV export. Every row has a server id, the creator's clientId,
 * a revision (+1 on each change), updatedAt and, once deleted, a deletedAt tombstone. Each change
 * stamps the row with the next number of one rising sequence; GET /sync hands out the rows a user
 * may see whose stamp is past the cursor.
 *
 * Who sees what: groups their owner; lists their owner and the accounts they are shared with
 * (viewer or editor); tasks whoever sees their list. Others get NOT_FOUND, viewers FORBIDDEN on
 * writes. A list's group and position belong to its owner: what others send for them is ignored,
 * and others are not shown the owner's groupId (nor is anyone a null one).
 */
package stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

class Row(val kind: String, val id: String, val ownerId: String, val clientId: String?) {
    val data = LinkedHashMap<String, JsonElement>()
    var revision = 1
    var updatedAt = nowIso()
    var deletedAt: String? = null
    var seq = 0L
    val listId: String? get() = (data["listId"] as? JsonPrimitive)?.content
}

class ShareLinkRow(val code: String, val listId: String, val permission: String, val createdAt: Instant) {
    val expiresAt: Instant = createdAt.plus(7, ChronoUnit.DAYS)
    var redeemCount = 0
    var lastRedeemedAt: String? = null
    var revoked = false
    fun live() = !revoked && expiresAt.isAfter(Instant.now())
}

/** Writable fields per kind with the values a new row starts with. */
private val FIELDS: Map<String, Map<String, JsonElement>> = mapOf(
    "list" to mapOf("name" to JsonPrimitive(""), "color" to JsonNull, "icon" to JsonNull, "sortMode" to JsonPrimitive("due"),
        "pos" to JsonPrimitive(0), "groupId" to JsonNull),
    "group" to mapOf("name" to JsonPrimitive(""), "pos" to JsonPrimitive(0)),
    "task" to mapOf("title" to JsonPrimitive(""), "notes" to JsonNull, "dueDate" to JsonNull, "reminderAt" to JsonNull,
        "done" to JsonPrimitive(false), "orderHint" to JsonPrimitive("")),
)
private val PERMISSIONS = setOf("viewer", "editor")

class Rows(private val server: TodoServer) {
    private val rows = LinkedHashMap<String, Row>()
    private val clientIds = HashMap<String, String>()              // "<userId>/<kind>/<clientId>" -> row id
    private val shares = HashMap<String, LinkedHashMap<String, String>>()  // list id -> user id -> permission
    private val links = LinkedHashMap<String, ShareLinkRow>()
    private var head = 0L
    private val epoch = newId().take(8)   // cursors of an earlier server run are unknown here

    // ---- access and JSON --------------------------------------------------------------------

    /** "owner", "editor", "viewer" or null (not visible). */
    private fun access(r: Row, userId: String): String? = when (r.kind) {
        "group" -> if (r.ownerId == userId) "owner" else null
        "list" -> if (r.ownerId == userId) "owner" else shares[r.id]?.get(userId)
        else -> rows[r.listId]?.let { access(it, userId) }
    }

    /** A live row of that kind the user may see, else NOT_FOUND; with [write] viewers get FORBIDDEN. */
    private fun find(u: Account, kind: String, id: String, write: Boolean = false): Row {
        val r = rows[id]?.takeIf { it.kind == kind && it.deletedAt == null }
        val acc = r?.let { access(it, u.id) } ?: throw ApiError("NOT_FOUND", "no such $kind")
        if (write && acc == "viewer") throw ApiError("FORBIDDEN", "read-only access to this list")
        return r
    }

    private fun json(r: Row, userId: String) = buildJsonObject {
        put("id", r.id)
        put("clientId", r.clientId)
        // A list names its group only when it has one: without the key the app keeps its own choice
        // (a push made before the group had a server id sends none).
        for ((k, v) in r.data) if (k != "groupId" || (r.ownerId == userId && v != JsonNull)) put(k, v)
        if (r.kind != "task") put("ownerId", r.ownerId)
        if (r.kind == "list") server.accounts.byId[r.ownerId].let { put("ownerName", it?.displayName); put("ownerEmail", it?.email) }
        put("revision", r.revision)
        put("updatedAt", r.updatedAt)
        put("deletedAt", r.deletedAt)
    }

    private fun shareJson(listId: String, userId: String, permission: String) = buildJsonObject {
        val a = server.accounts.byId[userId]
        put("listId", listId); put("userId", userId); put("permission", permission)
        put("displayName", a?.displayName); put("email", a?.email)
    }

    private fun sharesJson(listId: String) = buildJsonArray {
        shares[listId].orEmpty().forEach { (userId, perm) -> add(shareJson(listId, userId, perm)) }
    }

    // ---- changes ----------------------------------------------------------------------------

    /** Stamps the next sequence number; [bump] also counts a new revision. */
    private fun touch(r: Row, bump: Boolean = true) {
        if (bump) { r.revision++; r.updatedAt = nowIso() }
        r.seq = ++head
    }

    /** The known, well-typed writable fields of [input]; a bad value is a VALIDATION_ERROR. */
    private fun clean(kind: String, input: JsonObject): Map<String, JsonElement> = input.filterKeys { it in FIELDS.getValue(kind) }
        .mapValues { (k, v) ->
            val p = v as? JsonPrimitive
            val good = p != null && when (k) {
                "name", "title" -> p.isString && p.content.isNotBlank()
                "color", "icon", "notes", "groupId" -> p is JsonNull || p.isString
                "orderHint" -> p.isString
                "sortMode" -> p.isString && p.content in setOf("due", "manual")
                "pos" -> !p.isString && p.intOrNull != null
                "done" -> !p.isString && p.booleanOrNull != null
                "dueDate" -> p is JsonNull || p.isString && runCatching { LocalDate.parse(p.content) }.isSuccess
                else -> p is JsonNull || p.isString && runCatching { Instant.parse(p.content) }.isSuccess  // reminderAt
            }
            if (!good) throw ApiError("VALIDATION_ERROR", "$k has an invalid value")
            p!!
        }

    /** The list a task names by listId or by the user's own listClientId (which may be earlier in the same batch). */
    private fun taskList(u: Account, data: JsonObject): Row? {
        val id = data.str("listId") ?: data.str("listClientId")?.let { clientIds["${u.id}/list/$it"] } ?: return null
        return find(u, "list", id, write = true)
    }

    /** Checks a list's groupId: a live group of the list's owner. */
    private fun checkGroup(ownerId: String, f: Map<String, JsonElement>) {
        val gid = (f["groupId"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return
        rows[gid]?.takeIf { it.kind == "group" && it.ownerId == ownerId && it.deletedAt == null }
            ?: throw ApiError("NOT_FOUND", "no such group")
    }

    private fun create(u: Account, kind: String, f: Map<String, JsonElement>, clientId: String?, list: Row? = null): Row {
        val required = if (kind == "task") "title" else "name"
        if (required !in f) throw ApiError("VALIDATION_ERROR", "$required is required")
        if (kind == "list") checkGroup(u.id, f)
        val r = Row(kind, newId(), u.id, clientId)
        if (list != null) r.data["listId"] = JsonPrimitive(list.id)
        r.data.putAll(FIELDS.getValue(kind))
        r.data.putAll(f)
        if (kind == "task") r.data["doneAt"] = if (r.data["done"] == JsonPrimitive(true)) JsonPrimitive(nowIso()) else JsonNull
        rows[r.id] = r
        clientId?.let { clientIds["${u.id}/$kind/$it"] = r.id }
        touch(r, bump = false)
        return r
    }

    /** Applies the fields that differ; false when nothing did. */
    private fun update(u: Account, r: Row, fields: Map<String, JsonElement>, list: Row? = null): Boolean {
        val f = fields.filterKeys { r.kind != "list" || r.ownerId == u.id || it !in setOf("groupId", "pos") }
            .filter { (k, v) -> r.data[k] != v }.toMutableMap()
        if (list != null && list.id != r.listId) f["listId"] = JsonPrimitive(list.id)
        if (f.isEmpty()) return false
        if (r.kind == "list") checkGroup(r.ownerId, f)
        if (r.kind == "task" && "done" in f) f["doneAt"] = if (f["done"] == JsonPrimitive(true)) JsonPrimitive(nowIso()) else JsonNull
        r.data.putAll(f)
        touch(r)
        return true
    }

    /** Tombstones the row; a list takes its tasks and links along, a group lets go of its lists. */
    private fun delete(u: Account, r: Row) {
        if (r.kind == "list" && r.ownerId != u.id) throw ApiError("FORBIDDEN", "only the owner can delete a list")
        r.deletedAt = nowIso()
        touch(r)
        if (r.kind == "list") {
            rows.values.filter { it.kind == "task" && it.listId == r.id && it.deletedAt == null }
                .forEach { it.deletedAt = r.deletedAt; touch(it) }
            links.values.filter { it.listId == r.id }.forEach { it.revoked = true }
        }
        if (r.kind == "group") rows.values.filter { it.kind == "list" && it.data["groupId"] == JsonPrimitive(r.id) }
            .forEach { it.data["groupId"] = JsonNull; touch(it) }
    }

    // ---- REST: lists and tasks ----------------------------------------------------------------

    fun lists(u: Account, limit: Int) = ok(buildJsonObject {
        put("lists", JsonArray(rows.values.filter { it.kind == "list" && it.deletedAt == null && access(it, u.id) != null }
            .sortedWith(compareBy({ (it.data["pos"] as JsonPrimitive).intOrNull }, { it.data["name"].toString().lowercase() }))
            .take(limit).map { json(it, u.id) }))
    })

    fun createList(u: Account, b: JsonObject): Reply {
        val clientId = b.str("clientId")
        clientIds["${u.id}/list/$clientId"]?.let { rows[it] }?.takeIf { it.deletedAt == null }
            ?.let { return ok(buildJsonObject { put("list", json(it, u.id)) }) }
        val f = clean("list", b).toMutableMap()
        if ("pos" !in f) f["pos"] = JsonPrimitive((rows.values.filter { it.kind == "list" && it.ownerId == u.id }
            .maxOfOrNull { (it.data["pos"] as JsonPrimitive).intOrNull ?: 0 } ?: -1) + 1)
        return ok(buildJsonObject { put("list", json(create(u, "list", f, clientId), u.id)) }, 201)
    }

    fun listDetail(u: Account, id: String) = ok(buildJsonObject {
        put("list", json(find(u, "list", id), u.id)); put("share", sharesJson(id))
    })

    fun patchRow(u: Account, kind: String, id: String, b: JsonObject): Reply {
        val r = find(u, kind, id, write = true)
        update(u, r, clean(kind, b), if (kind == "task") taskList(u, b) else null)
        return ok(buildJsonObject { put(kind, json(r, u.id)) })
    }

    fun deleteRow(u: Account, kind: String, id: String): Reply {
        delete(u, find(u, kind, id, write = true))
        return noContent
    }

    fun tasks(u: Account, listId: String, limit: Int): Reply {
        find(u, "list", listId)
        return ok(buildJsonObject {
            put("tasks", JsonArray(rows.values.filter { it.kind == "task" && it.listId == listId && it.deletedAt == null }
                .sortedBy { it.data["orderHint"].toString() }.take(limit).map { json(it, u.id) }))
        })
    }

    fun createTask(u: Account, listId: String, b: JsonObject): Reply {
        val list = find(u, "list", listId, write = true)
        val clientId = b.str("clientId")
        val known = clientIds["${u.id}/task/$clientId"]?.let { rows[it] }?.takeIf { it.deletedAt == null }
        val r = known ?: create(u, "task", clean("task", b), clientId, list)
        return ok(buildJsonObject { put("task", json(r, u.id)) }, if (known == null) 201 else 200)
    }

    // ---- REST: shares and share links ---------------------------------------------------------

    private fun owned(u: Account, listId: String): Row = find(u, "list", listId).also {
        if (it.ownerId != u.id) throw ApiError("FORBIDDEN", "only the owner manages the sharing of a list")
    }

    private fun permission(b: JsonObject): String =
        b.str("permission")?.takeIf { it in PERMISSIONS } ?: throw ApiError("VALIDATION_ERROR", "permission must be viewer or editor")

    fun shares(u: Account, listId: String): Reply {
        find(u, "list", listId)
        return ok(buildJsonObject { put("share", sharesJson(listId)) })
    }

    fun patchShare(u: Account, listId: String, userId: String, b: JsonObject): Reply {
        owned(u, listId)
        val perm = permission(b)
        val listShares = shares[listId]?.takeIf { userId in it } ?: throw ApiError("NOT_FOUND", "no such share")
        listShares[userId] = perm
        return ok(buildJsonObject { put("share", shareJson(listId, userId, perm)) })
    }

    fun removeShare(u: Account, listId: String, userId: String): Reply {
        if (userId != u.id) owned(u, listId) else find(u, "list", listId)
        shares[listId]?.remove(userId) ?: throw ApiError("NOT_FOUND", "no such share")
        return noContent
    }

    fun leave(u: Account, listId: String): Reply {
        if (find(u, "list", listId).ownerId == u.id) throw ApiError("CONFLICT", "the owner cannot leave a list")
        return removeShare(u, listId, u.id)
    }

    private fun linkJson(l: ShareLinkRow) = buildJsonObject {
        put("code", l.code)
        put("listId", l.listId); put("permission", l.permission)
        put("createdAt", isoOf(l.createdAt)); put("expiresAt", isoOf(l.expiresAt))
        put("redeemCount", l.redeemCount); put("lastRedeemedAt", l.lastRedeemedAt); put("revoked", l.revoked)
    }

    /** Reuses the list's live link of that permission (created=false) unless rotate. */
    fun shareLink(u: Account, listId: String, b: JsonObject): Reply {
        owned(u, listId)
        val perm = permission(b)
        val live = links.values.firstOrNull { it.listId == listId && it.permission == perm && it.live() }
        val reuse = live != null && b.bool("rotate") != true
        if (!reuse) live?.revoked = true
        val l = if (reuse) live!! else ShareLinkRow(
            generateSequence { (1..10).map { "abcdefghjkmnpqrstuvwxyz23456789".random() }.joinToString("") }.first { it !in links },
            listId, perm, Instant.now()).also { links[it.code] = it }
        return ok(buildJsonObject { put("url", "${server.rootUrl}/s/${l.code}"); put("shareLink", linkJson(l)); put("created", !reuse) },
            if (reuse) 200 else 201)
    }

    /** The user joins the link's list with its permission (an editor stays editor). */
    fun redeem(u: Account, code: String): Reply {
        val l = links[code]?.takeIf { it.live() } ?: throw ApiError("NOT_FOUND", "the link is unknown, revoked or expired")
        val list = rows[l.listId]?.takeIf { it.deletedAt == null } ?: throw ApiError("NOT_FOUND", "no such list")
        if (list.ownerId == u.id) throw ApiError("CONFLICT", "this is your own list")
        val listShares = shares.getOrPut(list.id) { LinkedHashMap() }
        if (listShares[u.id] != "editor") listShares[u.id] = l.permission
        l.redeemCount++
        l.lastRedeemedAt = nowIso()
        // The list and its tasks go out again, so the newcomer's next pull brings them.
        touch(list, bump = false)
        rows.values.filter { it.kind == "task" && it.listId == list.id && it.deletedAt == null }.forEach { touch(it, bump = false) }
        return ok(buildJsonObject { put("share", shareJson(list.id, u.id, listShares.getValue(u.id))); put("list", json(list, u.id)) })
    }

    // ---- sync ---------------------------------------------------------------------------------

    private fun cursor(seq: Long) = "$epoch.$seq"
    private val pulledTo = HashMap<String, Long>()   // session -> how far its pulls have delivered the log

    /** Rows changed after [cursor] that the user sees, oldest first; without a cursor the live rows. */
    fun pull(u: Account, cursor: String?, limit: Int, session: String): Reply {
        val after = if (cursor == null) 0L else cursor.split('.').takeIf { it.size == 2 && it[0] == epoch }
            ?.get(1)?.toLongOrNull()?.takeIf { it in 0..head } ?: throw ApiError("SYNC_CURSOR_INVALID", "unknown sync cursor")
        val due = rows.values.filter { it.seq > after && (cursor != null || it.deletedAt == null) && access(it, u.id) != null }
            .sortedBy { it.seq }
        val page = due.take(limit)
        pulledTo[session] = if (due.size > limit) page.last().seq else head
        return ok(buildJsonObject {
            putJsonArray("changed") { page.forEach { r -> addJsonObject { put("kind", r.kind); put("data", json(r, u.id)) } } }
            putJsonArray("deleted") { page.filter { it.deletedAt != null }.forEach { r -> addJsonObject { put("kind", r.kind); put("id", r.id) } } }
            put("nextCursor", if (due.size > limit) cursor(page.last().seq) else null)
        })
    }

    /** Applies the mutations in order; one result each, conflicts for stale base revisions. */
    /** The cursor it answers is where this sign-in's pulls got to, so no one else's change is skipped. */
    fun batch(u: Account, b: JsonObject, session: String): Reply {
        val mutations = b["mutations"] as? JsonArray ?: throw ApiError("VALIDATION_ERROR", "mutations must be an array")
        val conflicts = mutableListOf<JsonObject>()
        val results = mutations.map { m ->
            val o = m as? JsonObject ?: JsonObject(emptyMap())
            try {
                mutate(u, o, conflicts)
            } catch (e: ApiError) {
                buildJsonObject { put("outcome", "rejected"); put("id", o.str("id")); put("revision", null as Int?); put("code", e.code); put("message", e.message) }
            }
        }
        return ok(buildJsonObject {
            put("results", JsonArray(results)); put("conflicts", JsonArray(conflicts)); put("cursor", cursor(pulledTo[session] ?: 0L))
        })
    }

    private fun mutate(u: Account, m: JsonObject, conflicts: MutableList<JsonObject>): JsonObject {
        val kind = m.str("kind")?.takeIf { it in FIELDS } ?: throw ApiError("VALIDATION_ERROR", "kind must be list, group or task")
        val op = m.str("op")?.takeIf { it == "upsert" || it == "delete" } ?: throw ApiError("VALIDATION_ERROR", "op must be upsert or delete")
        val clientId = m.str("clientId")
        val data = m["data"] as? JsonObject ?: JsonObject(emptyMap())
        fun result(outcome: String, r: Row?, code: String? = null) = buildJsonObject {
            put("outcome", outcome); put("id", r?.id); put("revision", r?.revision); code?.let { put("code", it) }
        }
        val id = m.str("id")
        val existing = if (id != null) rows[id]?.takeIf { it.kind == kind } ?: throw ApiError("NOT_FOUND", "no such $kind")
            else clientId?.let { clientIds["${u.id}/$kind/$it"] }?.let { rows[it] }
        if (existing == null) {
            if (op == "delete") return result("noop", null)
            val f = clean(kind, data)
            return result("created", create(u, kind, f, clientId, if (kind == "task") taskList(u, data) ?: throw ApiError("NOT_FOUND", "no such list") else null))
        }
        val acc = access(existing, u.id) ?: throw ApiError("NOT_FOUND", "no such $kind")
        if (op == "delete" && existing.deletedAt != null) return result("noop", existing)
        // A stale base, a tombstone or a viewer's write: the server's row wins and goes back as a conflict.
        val base = m.int("baseRevision")
        val stale = (base != null && base < existing.revision) || existing.deletedAt != null
        if (stale || acc == "viewer") {
            conflicts += buildJsonObject { put("clientId", clientId); put("serverRow", json(existing, u.id)) }
            return result("rejected", existing, if (stale) "CONFLICT" else "FORBIDDEN")
        }
        if (op == "delete") { delete(u, existing); return result("applied", existing) }
        val changed = update(u, existing, clean(kind, data), if (kind == "task") taskList(u, data) else null)
        return result(if (changed) "applied" else "noop", existing)
    }

    // ---- export -------------------------------------------------------------------------------

    /** CSV of the lists the user sees and their tasks; a list without tasks gets one line of its own. */
    fun export(u: Account): Reply {
        fun cell(v: JsonElement?) = (v as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()
            .let { if (it.any { c -> c in ",\"\n\r" }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
        val out = StringBuilder("list,owner,title,notes,dueDate,reminderAt,done,doneAt\r\n")
        for (l in rows.values.filter { it.kind == "list" && it.deletedAt == null && access(it, u.id) != null }) {
            val owner = JsonPrimitive(server.accounts.byId[l.ownerId]?.email.orEmpty())
            val tasks = rows.values.filter { it.kind == "task" && it.listId == l.id && it.deletedAt == null }
                .sortedBy { it.data["orderHint"].toString() }
            if (tasks.isEmpty()) out.append(cell(l.data["name"])).append(',').append(cell(owner)).append(",,,,,,\r\n")
            for (t in tasks) out.append(listOf(l.data["name"], owner, t.data["title"], t.data["notes"], t.data["dueDate"],
                t.data["reminderAt"], t.data["done"], t.data["doneAt"]).joinToString(",") { cell(it) }).append("\r\n")
        }
        return Reply(200, out.toString().toByteArray(), "text/csv; charset=utf-8",
            mapOf("Content-Disposition" to "attachment; filename=\"todo-export-${today()}.csv\""))
    }
}
