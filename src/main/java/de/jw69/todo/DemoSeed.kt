package de.jw69.todo

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Next free position in [table]: one past the highest pos, or 0 when empty. */
internal fun nextPos(db: SQLiteDatabase, table: String): Int {
    // On an empty table MAX(pos) is NULL, so IFNULL gives -1 and the result is 0. If max pos is 4,
    // it returns 5.
    db.rawQuery("SELECT IFNULL(MAX(pos),-1)+1 FROM $table", null).use {
        return if (it.moveToFirst()) it.getInt(0) else 0
    }
}

/** The string in column [col], or null when the value is NULL. */
internal fun Cursor.optString(col: String): String? =
    if (isNull(getColumnIndexOrThrow(col))) null else getString(getColumnIndexOrThrow(col))

/**
 * Local demo seeding. Seeds a small, fixed, bilingual dataset (a group,
 * lists, tasks with due dates / notes / reminders) into the local store.
 *
 * Every write stamps client_updated_at with LocalStore.nowIsoUtc(); the rows
 * are inserted dirty so the sync pushes them. Once a sync has given the demo
 * group a server id, the demo lists are marked dirty again and another sync
 * is requested. Strictly additive: runs only while no seed rows exist
 * (hasSeedRows guards).
 */
object DemoSeed {
  private const val TAG = "DemoSeed"

  /** Every demo cid carries this prefix. */
  const val CID_PREFIX = "seed-demo-v1-"

  /** Name that triggers the demo seeding. */
  const val TRIGGER = "CreateDemoData"

  /** Matched after trim, otherwise exactly (case-sensitive). */
  fun isTrigger(name: String): Boolean = name.trim() == TRIGGER

  private const val CID_GROUP = CID_PREFIX + "gruppe-familie"
  private const val CID_WELCOME = CID_PREFIX + "list-willkommen"
  private const val CID_HOME = CID_PREFIX + "list-zuhause"
  private const val CID_SHOPPING = CID_PREFIX + "list-einkauf"
  private const val CID_APPTS = CID_PREFIX + "list-termine"

  private val GROUP_NAMES = "Familie" to "Family"

  private data class SList(
    val cid: String, val de: String, val en: String,
    val color: String, val icon: String, val sortMode: String,
    val groupCid: String?,
  )
  private data class STask(
    val cid: String, val listCid: String, val de: String, val en: String,
    val notesDe: String?, val notesEn: String?, val dueOffset: Int?,
    val reminder: Boolean, val done: Boolean,
  )

  private val LISTS = listOf(
    SList(CID_WELCOME, "Willkommen", "Welcome", "#4A90D9", "\uD83D\uDC4B",
      "due", null),
    SList(CID_HOME, "Zuhause", "Home", "#2E9E5B", "\uD83C\uDFE0", "manual",
      CID_GROUP),
    SList(CID_SHOPPING, "Einkauf", "Groceries", "#D9534F", "\uD83D\uDED2",
      "due", CID_GROUP),
    SList(CID_APPTS, "Termine", "Appointments", "#8E5BD9", "\uD83D\uDCC5",
      "due", null),
  )

  // Due dates are offsets in days from "today" at seed time.
  private val TASKS = listOf(
    // Welcome list.
    STask(CID_PREFIX + "task-willkommen-01", CID_WELCOME,
      "Aufgabe abhaken: Tippe auf den Kreis", "Tick a task: tap the circle",
      null, null, null, false, false),
    STask(CID_PREFIX + "task-willkommen-02", CID_WELCOME,
      "Neue Aufgabe anlegen: Plus-Button unten",
      "Add a task: the plus button below", null, null, null, false, false),
    STask(CID_PREFIX + "task-willkommen-03", CID_WELCOME,
      "Fälligkeit und Notiz in der Detailansicht ergänzen",
      "Due date and note in the detail view",
      "Probiere es direkt an diesem Beispiel.",
      "Try it right on this example.", 0, false, false),
    STask(CID_PREFIX + "task-willkommen-04", CID_WELCOME,
      "Listen per Drag & Drop sortieren",
      "Reorder lists with drag & drop",
      null, null, null, false, false),
    STask(CID_PREFIX + "task-willkommen-05", CID_WELCOME,
      "Diese Demo-Liste kannst du löschen, wann immer du willst",
      "You can delete this demo list any time",
      "Sie dient nur zum Ausprobieren.",
      "It is only for trying things out.", null, false, false),

    // Home list (in the family group).
    STask(CID_PREFIX + "task-zuhause-01", CID_HOME,
      "Rauchmelder-Batterien wechseln", "Replace smoke-detector batteries",
      null, null, 6, false, false),
    STask(CID_PREFIX + "task-zuhause-02", CID_HOME,
      "Regentonne vor dem Frost leeren",
      "Empty the rain barrel before the frost",
      null, null, 9, false, false),
    STask(CID_PREFIX + "task-zuhause-03", CID_HOME,
      "Jonas zum Sport bringen", "Take Jonas to his sports club",
      null, null, 1, false, false),
    STask(CID_PREFIX + "task-zuhause-04", CID_HOME,
      "Marie das Fahrrad prüfen", "Check Marie's bike",
      "Bremsen und Licht kontrollieren.", "Check brakes and lights.",
      2, false, false),
    STask(CID_PREFIX + "task-zuhause-05", CID_HOME,
      "Schuppen aufräumen", "Tidy up the garden shed",
      null, null, -2, false, true),

    // Shopping list — flat, no dates.
    STask(CID_PREFIX + "task-einkauf-01", CID_SHOPPING, "Milch", "Milk", null, null,
      null, false, false),
    STask(CID_PREFIX + "task-einkauf-02", CID_SHOPPING, "Kaffee", "Coffee", null, null,
      null, false, false),
    STask(CID_PREFIX + "task-einkauf-03", CID_SHOPPING, "Mehl", "Flour", null, null,
      null, false, false),
    STask(CID_PREFIX + "task-einkauf-04", CID_SHOPPING,
      "Spülmaschinen-Tabs", "Dishwasher tabs", null, null, null, false, false),
    STask(CID_PREFIX + "task-einkauf-05", CID_SHOPPING,
      "Waschmittel", "Laundry detergent", null, null, null, false, false),

    // Appointments list — with reminders.
    STask(CID_PREFIX + "task-termine-01", CID_APPTS,
      "Werkstatt-Termin abholen", "Pick up the workshop appointment",
      null, null, 6, true, false),
    STask(CID_PREFIX + "task-termine-02", CID_APPTS,
      "Claudia anrufen (Wochenende planen)", "Call Claudia (plan the weekend)",
      null, null, 0, false, false),
    STask(CID_PREFIX + "task-termine-03", CID_APPTS,
      "Karten für den Vereinsabend besorgen",
      "Get tickets for the club evening",
      null, null, 9, true, true),
  )

  enum class Outcome { Seeded, AlreadyPresent, NoAccount, Failed }

  /** Toast message for an outcome; null when nothing should be shown. */
  fun toastRes(o: Outcome): Int? = when (o) {
    Outcome.Seeded -> R.string.demo_seed_created
    Outcome.AlreadyPresent -> R.string.demo_seed_present
    Outcome.Failed -> R.string.demo_seed_failed
    Outcome.NoAccount -> null
  }

  /** Whether any group, list or task with the demo cid prefix exists in the
   *  local store. */
  fun hasSeedRows(store: LocalStore): Boolean {
    val db = store.readableDatabase
    // In SQLite, || concatenates, so the three EXISTS results form a string such as "010". Read as
    // an int, it is nonzero exactly when at least one table has a row with the prefix. The prefix
    // holds no LIKE wildcards, so it matches literally.
    db.rawQuery(
      """
      SELECT EXISTS(SELECT 1 FROM groups WHERE cid LIKE ?)
                     || EXISTS(SELECT 1 FROM lists  WHERE cid LIKE ?)
                     || EXISTS(SELECT 1 FROM tasks  WHERE cid LIKE ?)
    """.trimIndent(),
      arrayOf("$CID_PREFIX%", "$CID_PREFIX%", "$CID_PREFIX%"),
    ).use { c ->
      return c.moveToFirst() && c.getInt(0) > 0
    }
  }

  /** Writes the demo content once for the signed-in account, on the IO
   *  dispatcher. Returns NoAccount without a signed-in user. Failures are
   *  logged and reported as AlreadyPresent if seed rows exist, otherwise as
   *  Failed. */
  suspend fun seed(ctx: Context): Outcome = withContext(Dispatchers.IO) {
    try {
      AppState.init(ctx)
      val store = AppState.store
      val user = AppState.api.user
      val ownerId = user?.id.orEmpty()
      // Without an owner id, nothing is written and no toast is shown.
      if (ownerId.isBlank()) return@withContext Outcome.NoAccount

      val lang = LangPrefs.mailLanguage(ctx)
      val today = LocalDate.now()
      val outcome = seedInto(store, ownerId, lang, today)
      // AlreadyPresent returns here, so the store is not bumped and reminders are not rescheduled.
      if (outcome != Outcome.Seeded) return@withContext outcome
      store.bump()
      // The rows are already committed, so a rescheduling failure is ignored and the outcome stays
      // Seeded.
      try {
        ReminderScheduler.rescheduleAll(ctx, store)
      } catch (_: Throwable) {
      }

      bindGroupMembershipOnline(store) // best effort
      outcome
    } catch (t: Throwable) {
      Log.w(TAG, "demo seeding failed", t)
      // Seed rows found after a failure mean the demo data is there anyway, so this reports
      // AlreadyPresent rather than Failed.
      try {
        if (hasSeedRows(AppState.store)) Outcome.AlreadyPresent else Outcome.Failed
      } catch (_: Throwable) {
        Outcome.Failed
      }
    }
  }

  /** Writes the demo group, lists and tasks into the given store in one
   *  transaction, in German unless lang is "en". Returns AlreadyPresent
   *  without writing if seed rows exist. All rows are inserted dirty. */
  fun seedInto(
    store: LocalStore,
    ownerId: String,
    lang: String,
    today: LocalDate,
  ): Outcome {
    // A single prefixed row in any table is enough to skip seeding entirely, which keeps reruns
    // from duplicating rows.
    if (hasSeedRows(store)) return Outcome.AlreadyPresent
    // Any value other than exactly "en" selects the German texts.
    val de = lang != "en"
    fun localized(pair: Pair<String, String>) = if (de) pair.first else pair.second
    // LocalDate.toString gives ISO yyyy-MM-dd. Negative offsets give past dates: -2 is two days
    // before today.
    fun due(offsetDays: Int): String = today.plusDays(offsetDays.toLong()).toString()

    // Completion time for done tasks: yesterday 18:00 local time.
    val yesterdayUtc = ZonedDateTime.of(
      today.minusDays(1), LocalTime.of(18, 0), ZoneId.systemDefault()
    ).toInstant().let { LocalStore.TS_FMT_PUBLIC.format(it) }

    val db = store.writableDatabase
    // Group, lists and tasks commit together. An exception skips setTransactionSuccessful, so
    // endTransaction rolls everything back.
    db.beginTransaction()
    try {
      db.insert("groups", null, ContentValues().apply {
        put("cid", CID_GROUP)
        putNull("sid")
        put("name", localized(GROUP_NAMES))
        put("owner_id", ownerId)
        put("dirty", 1)
        put("client_updated_at", LocalStore.nowIsoUtc())
        // nextPos runs for each row inside the transaction, after the previous insert.
        put("pos", nextPos(db, "groups"))
      })

      for (l in LISTS) {
        db.insert("lists", null, ContentValues().apply {
          put("cid", l.cid)
          putNull("sid")
          put("name", localized(l.de to l.en))
          put("color", l.color)
          put("icon", l.icon)
          put("owner_id", ownerId)
          put("dirty", 1)
          put("client_updated_at", LocalStore.nowIsoUtc())
          put("pos", nextPos(db, "lists"))
          put("sort_mode", l.sortMode)
          // Lists point to the group by cid, because the group has no sid until a sync assigns
          // one.
          if (l.groupCid != null) put("group_cid", l.groupCid) else putNull("group_cid")
        })
      }

      // Running 1-based position of each task within its list.
      val posInList = HashMap<String, Int>()
      for (t in TASKS) {
        // merge stores 1 for a list's first task and adds 1 afterwards, so n runs 1, 2, 3… per
        // list. The remapping never returns null, so the fallback is never used.
        val n = posInList.merge(t.listCid, 1) { a, b -> a + b } ?: 1
        val dueDate = t.dueOffset?.let { due(it) }
        db.insert("tasks", null, ContentValues().apply {
          put("cid", t.cid)
          putNull("sid")
          put("list_cid", t.listCid)
          put("title", localized(t.de to t.en))
          val notes = if (de) t.notesDe else t.notesEn
          if (notes == null) putNull("notes") else put("notes", notes)
          if (dueDate == null) putNull("due_date") else put("due_date", dueDate)
          // A reminder is only set for tasks with a due date.
          if (t.reminder && dueDate != null) put("reminder_at", "${dueDate}T08:00:00Z") else putNull("reminder_at")
          put("done", if (t.done) 1 else 0)
          if (t.done) put("done_at", yesterdayUtc) else putNull("done_at")
          // Zero-padding keeps text order equal to numeric order: 2 becomes "00000002" and sorts
          // before "00000010".
          put("order_hint", "%08d".format(n))
          put("dirty", 1)
          put("client_updated_at", LocalStore.nowIsoUtc())
        })
      }
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
    return Outcome.Seeded
  }

  /** Best effort, only with a session: runs a sync, and if it succeeded and
   *  the demo group has a server id, marks the demo lists dirty again,
   *  bumps the store and requests another sync. A failed or throwing sync
   *  ends it without changes. */
  internal suspend fun bindGroupMembershipOnline(store: LocalStore) {
    // Without a session nothing is synced and nothing is re-marked.
    if (!AppState.api.hasSession()) return
    val synced = try {
      AppState.sync.syncNow()
    } catch (_: Throwable) {
      false
    }
    if (!synced) return
    // On a fresh cursor, moveToNext moves to the first row. A missing group row yields null.
    val sid = store.readableDatabase.rawQuery(
      "SELECT sid FROM groups WHERE cid=?", arrayOf(CID_GROUP),
    ).use { c -> if (c.moveToNext()) c.optString("sid") else null }
    if (sid.isNullOrEmpty()) return // group has no server id yet
    // Only the four demo lists are marked dirty again; tasks and the group stay as the sync left
    // them.
    store.writableDatabase.execSQL(
      "UPDATE lists SET dirty=1, client_updated_at=? WHERE cid IN (?,?,?,?)",
      arrayOf(LocalStore.nowIsoUtc(), CID_WELCOME, CID_HOME, CID_SHOPPING, CID_APPTS),
    )
    store.bump()
    // The pass that gave the group its sid has already run, so the re-marked lists go out in this
    // requested sync.
    AppState.sync.requestSync()
  }
}
