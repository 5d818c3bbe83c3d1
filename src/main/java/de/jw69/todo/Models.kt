/*
 * Turns server JSON into the app's model objects, makes sortable order hints and builds the
 * due-date label shown for a task. Required fields are read with getString, which throws when a
 * key is missing. Optional fields use opt* defaults, and an explicit JSON null becomes null or an
 * empty string before optString is asked. dueLabel works against today's local date and takes its
 * words and date patterns from the context's resources.
 */
package de.jw69.todo

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

fun parseUser(o: JSONObject) = User(
    id = o.getString("id"),
    email = o.getString("email"),
    displayName = o.getString("displayName")
)

/**
 * When clientId is absent or null, cid falls back to the server id, so every parsed list has a
 * non-null cid.
 */
fun parseList(o: JSONObject) = TaskList(
    id = o.getString("id"),
    name = o.getString("name"),
    color = if (o.isNull("color")) null else o.optString("color", null),
    ownerId = o.getString("ownerId"),
    revision = o.optInt("revision", 1),
    updatedAt = o.optString("updatedAt", ""),
    cid = if (o.isNull("clientId")) o.getString("id") else o.optString("clientId", o.getString("id")),
    sortMode = o.optString("sortMode", "due"),
    icon = if (o.isNull("icon")) null else o.optString("icon", null),
    ownerName = if (o.isNull("ownerName")) null else o.optString("ownerName", null),
    ownerEmail = if (o.isNull("ownerEmail")) null else o.optString("ownerEmail", null)
)

/**
 * A missing userId becomes an empty string, and permission falls back to "viewer".
 */
fun parseShare(o: JSONObject) = Share(
    listId = o.getString("listId"),
    userId = o.optString("userId", ""),
    permission = o.optString("permission", "viewer"),
    displayName = if (o.isNull("displayName")) "" else o.optString("displayName", "")
)

fun parseShareLink(o: JSONObject) = ShareLink(
    listId = o.getString("listId"),
    permission = o.optString("permission", "viewer"),
    createdAt = o.optString("createdAt", ""),
    expiresAt = o.optString("expiresAt", ""),
    redeemCount = o.optInt("redeemCount", 0),
    lastRedeemedAt = if (o.isNull("lastRedeemedAt")) "" else o.optString("lastRedeemedAt", ""),
    revoked = o.optBoolean("revoked", false)
)

/**
 * Unlike parseList, a missing clientId stays null here and does not fall back to id.
 */
fun parseTask(o: JSONObject) = Task(
    id = o.getString("id"),
    listId = o.getString("listId"),
    title = o.getString("title"),
    notes = if (o.isNull("notes")) null else o.optString("notes", null),
    dueDate = if (o.isNull("dueDate")) null else o.optString("dueDate", null),
    reminderAt = if (o.isNull("reminderAt")) null else o.optString("reminderAt", null),
    done = o.optBoolean("done", false),
    doneAt = if (o.isNull("doneAt")) null else o.optString("doneAt", null),
    orderHint = o.optString("orderHint", ""),
    revision = o.optInt("revision", 1),
    clientId = if (o.isNull("clientId")) null else o.optString("clientId", null)
)

/**
 * Elements are parsed in index order, and any element that is not an object makes getJSONObject
 * throw.
 */
fun parseListArray(arr: JSONArray): List<TaskList> =
    (0 until arr.length()).map { parseList(arr.getJSONObject(it)) }

fun parseTaskArray(arr: JSONArray): List<Task> =
    (0 until arr.length()).map { parseTask(arr.getJSONObject(it)) }

fun parseShareArray(arr: JSONArray): List<Share> =
    (0 until arr.length()).map { parseShare(arr.getJSONObject(it)) }

// 11-stelliger Hex-Zeitstempel + 3 Zufallsbuchstaben
fun newOrderHint(): String {
    // Fixed-width lowercase hex keeps string order equal to time order while the value fits in 11
    // digits, for example 255 ms becomes "000000000ff".
    val hex = java.lang.Long.toHexString(System.currentTimeMillis()).padStart(11, '0')
    // Three distinct letters separate hints created in the same millisecond without changing their
    // order relative to other milliseconds.
    val alpha = ('a'..'z').shuffled().take(3).joinToString("")
    return "$hex-$alpha"
}

// "heute"/"morgen"/"gestern" sprechend, sonst Datum.
// Liefert (Label, überfällig).
fun dueLabel(context: Context, due: String?, done: Boolean): Pair<String, Boolean> {
    if (due == null) return "" to false
    // A string that is not an ISO date is shown as it is and never counts as overdue.
    val d = runCatching { LocalDate.parse(due) }.getOrNull() ?: return due to false
    val today = LocalDate.now()
    // A positive diff means the date lies ahead, so a due date three days back gives -3, which
    // takes the formatted-date branch and is overdue unless done.
    val diff = ChronoUnit.DAYS.between(today, d)
    val r = context.resources
    val locale = r.configuration.locales[0]
    // Datumsmuster kommt aus den Sprachressourcen und wird mit der aktuellen Locale formatiert.
    val label = when {
        diff == 0L -> r.getString(R.string.due_today)
        diff == 1L -> r.getString(R.string.due_tomorrow)
        diff == -1L -> r.getString(R.string.due_yesterday)
        d.year == today.year -> d.format(DateTimeFormatter.ofPattern(r.getString(R.string.due_fmt_thisyear), locale))
        else -> d.format(DateTimeFormatter.ofPattern(r.getString(R.string.due_fmt_otheryear), locale))
    }
    // A task due today is not overdue; only past dates on unfinished tasks are.
    return label to (diff < 0 && !done)
}

fun todayIso(): String = LocalDate.now().toString()
