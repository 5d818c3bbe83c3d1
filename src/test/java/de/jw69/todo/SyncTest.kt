package de.jw69.todo

import android.app.AlarmManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import stubs.server.TodoServer
import java.time.Instant
import java.util.concurrent.TimeUnit

/** Sync between the local store and the server: push, pull, conflicts, cursors, accounts, network. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = TodoServer().start()
    private val ctx = RuntimeEnvironment.getApplication()
    private val store get() = AppState.store

    @After fun stop() {
        AppDriver.end()
        server.stop()
    }

    /** The app's own session (AppState), signed in as [email] and synced once, as after a sign-in. */
    private fun signIn(email: String): String {
        AppState.init(ctx)
        AppState.api.saveServerUrl(server.baseUrl)
        // Registration may fail when the account already exists, as when a test signs in the same
        // email twice; the login that follows must succeed.
        runCatching { runBlocking { AppState.api.register(email, "geheim1!", email.substringBefore('@')) } }
        // Syncing right after login matches what follows a sign-in; the user's id is returned.
        return runBlocking { AppState.api.login(email, "geheim1!").also { AppState.sync.syncNow() } }.id
    }

    /** Another device (or account) with its own settings. */
    private fun device(prefs: String, email: String) = Api(ctx.getSharedPreferences(prefs, 0)).apply {
        saveServerUrl(server.baseUrl)
        runCatching { runBlocking { register(email, "geheim1!", email.substringBefore('@')) } }
        runBlocking { login(email, "geheim1!") }
    }

    private fun sync() = assertTrue(runBlocking { AppState.sync.syncNow() })

    private fun pulled(api: Api, kind: String): List<JSONObject> {
        // A null cursor asks for the whole change log; entries are filtered by kind and reduced to
        // their data objects.
        val changed = runBlocking { api.pullSync(null) }.getJSONArray("changed")
        return (0 until changed.length()).map { changed.getJSONObject(it) }.filter { it.getString("kind") == kind }
            .map { it.getJSONObject("data") }
    }

    @Test fun localChangesArePushedAndOtherDevicesChangesPulled() {
        val me = signIn("anna@example.org")
        val g = store.createGroupLocal("Haus", me)
        sync()
        val l = store.createListLocal("Putzen", "#D9534F", me)
        store.setListGroupLocal(l, g)
        val t = store.createTaskLocal(l, "Bad", "2030-01-02")
        val gone = store.createTaskLocal(l, "Keller", null)
        sync()
        val list = store.listByCid(l)!!
        // After the push, the list has a server id distinct from its local client id.
        assertNotEquals(l, list.id)
        val phone = device("phone", "anna@example.org")
        val serverList = pulled(phone, "list").single()
        // The group link survives the push as the server's group id.
        assertEquals(pulled(phone, "group").single().getString("id"), serverList.getString("groupId"))
        assertEquals(setOf("Bad", "Keller"), runBlocking { phone.getTasks(list.id) }.map { it.title }.toSet())

        // A remote edit and a local delete land in the same round: the pull brings the edit, and
        // the push removes the task on the server.
        runBlocking { phone.patchTask(store.taskByCid(t)!!.id, title = "Bad putzen", done = true) }
        store.deleteTaskLocal(gone)
        sync()
        assertEquals("Bad putzen", store.taskByCid(t)!!.title)
        assertTrue(store.taskByCid(t)!!.done)
        assertEquals(listOf("Bad putzen"), runBlocking { phone.getTasks(list.id) }.map { it.title })
        assertEquals(g, store.listByCid(l)!!.groupCid)
    }

    @Test fun aStaleEditLosesToTheServersRow() {
        val me = signIn("anna@example.org")
        val t = store.createTaskLocal(store.createListLocal("Einkauf", null, me), "Milch", null)
        sync()
        val phone = device("phone", "anna@example.org")
        runBlocking { phone.patchTask(store.taskByCid(t)!!.id, title = "Hafermilch") }
        // The local edit was made against the old server row, so the server's newer title wins and
        // nothing stays pending.
        store.patchTaskLocal(t, title = "Vollmilch")
        sync()
        assertEquals("Hafermilch", store.taskByCid(t)!!.title)
        assertEquals(0, store.pendingCount())
    }

    @Test fun aRejectedCursorFallsBackToAFullPullThatPrunesUnknownRows() {
        val me = signIn("anna@example.org")
        store.createListLocal("Arbeit", null, me)
        sync()
        // This row was never on the server, and this cursor is one the server cannot accept; the
        // test expects the fallback full pull to drop the row.
        store.adoptServer("list", JSONObject().put("id", "weg").put("name", "Alt").put("ownerId", me))
        store.metaSet("cursor", "kaputt")
        sync()
        assertEquals(listOf("Arbeit"), store.listsLocal().map { it.name })
    }

    @Test fun anotherAccountWipesThePreviousAccountsData() {
        val anna = signIn("anna@example.org")
        store.createListLocal("Annas Liste", null, anna)
        sync()
        // Signing in as another account clears the local data; signing Anna in again pulls her
        // list back from the server.
        signIn("bob@example.org")
        assertTrue(store.listsLocal().isEmpty())
        signIn("anna@example.org")
        assertEquals(listOf("Annas Liste"), store.listsLocal().map { it.name })
    }

    @Test fun aForeignListNoLongerSharedIsPurgedWithItsReminders() {
        val bob = device("bob", "bob@example.org")
        val list = runBlocking { bob.createList("Bobs", null) }
        val link = runBlocking { bob.createShareLink(list.id, "viewer") }.url!!
        val reminder = Instant.now().plusSeconds(3600).toString()
        val task = JSONObject().put("title", "Gießen").put("listId", list.id).put("reminderAt", reminder)
        runBlocking {
            // Bob's task with a reminder is uploaded through a push batch, so Anna's later sync
            // pulls it and schedules an alarm.
            bob.pushBatch("bobs-phone", JSONArray().put(JSONObject().put("kind", "task").put("op", "upsert")
                .put("clientId", "t1").put("clientUpdatedAt", reminder).put("data", task)))
        }
        val me = signIn("anna@example.org")
        store.createListLocal("Annas", null, me)
        redeem(link)
        sync()
        val cid = store.tasksLocal(store.listsLocal().single { it.name == "Bobs" }.cid).single().cid
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)

        // Removing Anna's share must purge Bob's list, its task and the task's alarm, while
        // keeping her own list.
        runBlocking { bob.removeShare(list.id, AppState.api.user!!.id) }
        sync()
        assertEquals(listOf("Annas"), store.listsLocal().map { it.name })
        assertNull(store.taskByCid(cid))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    private fun redeem(url: String) {
        // Redeems the link with a raw POST carrying the app's access token, outside Api.
        val conn = java.net.URL("${server.baseUrl}/share-links/${url.substringAfterLast('/')}/redeem").openConnection()
            as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Authorization", "Bearer ${AppState.api.accessToken}")
        assertEquals(200, conn.responseCode)
    }

    @Test fun losingTheNetworkMarksOfflineAndItsReturnSyncs() {
        val me = signIn("anna@example.org")
        store.createListLocal("Unterwegs", null, me)
        val cm = shadowOf(ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = ShadowNetwork.newInstance(1)
        // Every registered network callback is told the network is lost, and later that it is
        // back.
        cm.networkCallbacks.forEach { it.onLost(network) }
        assertTrue(AppState.sync.status.value is SyncStatus.Offline)
        cm.networkCallbacks.forEach { it.onAvailable(network) }
        // Idles the main looper for 1.2 seconds first. The sync that follows runs off this thread,
        // so the test then polls for up to ten seconds until the status is Synced(0).
        shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS)
        val deadline = System.currentTimeMillis() + 10_000
        while (AppState.sync.status.value !is SyncStatus.Synced && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(SyncStatus.Synced(0), AppState.sync.status.value)
    }

    @Test fun demoDataEndsWithItsListsInsideTheDemoGroupOnTheServer() {
        signIn("anna@example.org")
        assertEquals(DemoSeed.Outcome.Seeded, runBlocking { DemoSeed.seed(ctx) })
        runBlocking { AppState.sync.syncNow() }
        val phone = device("phone", "anna@example.org")
        val group = pulled(phone, "group").single().getString("id")
        // At least two demo lists must reach the server inside the demo group.
        assertTrue(pulled(phone, "list").count { it.optString("groupId") == group } >= 2)
    }

    // ---- rules --------------------------------------------------------------------------------

    @Test fun adoptServerKeepsANewerLocalEditAndTakesAnOlderOne() {
        val me = signIn("anna@example.org")
        val l = store.createListLocal("Lokal", null, me)
        // Builds a server row for the same client id, with server id s1 and the given update time.
        fun server(name: String, at: String) = JSONObject().put("id", "s1").put("clientId", l).put("name", name)
            .put("ownerId", me).put("updatedAt", at).put("revision", 2)
        // The server time is older than the local edit, so the local name stays but the server id
        // is adopted.
        store.adoptServer("list", server("Älter", "2000-01-01T00:00:00Z"))
        assertEquals("Lokal", store.listByCid(l)!!.name)
        assertEquals("s1", store.listByCid(l)!!.id)
        // A later server time, written with microseconds, wins and clears the pending change.
        store.adoptServer("list", server("Neuer", "2999-01-01T00:00:00.000000Z"))
        assertEquals("Neuer", store.listByCid(l)!!.name)
        assertEquals(0, store.pendingCount())
    }

    @Test fun anEditMadeWhileItsRowIsBeingPushedStaysPending() {
        val me = signIn("anna@example.org")
        val t = store.createTaskLocal(store.createListLocal("Einkauf", null, me), "Milch", null)
        // Takes a snapshot of the rows to push; the sleep makes the following edit's time later
        // than the snapshot's.
        val pushed = store.dirtyRows()
        Thread.sleep(5)
        store.patchTaskLocal(t, title = "Hafermilch")
        // Marking the snapshot as pushed with its old clientUpdatedAt must not clear the newer
        // edit.
        pushed.forEach { store.markPushed(it.kind, it.cid, "s-${it.cid}", 1, it.clientUpdatedAt) }
        assertEquals(1, store.pendingCount())
    }

    @Test fun pullsPageThroughTheLogAndKeepTheCursor() {
        signIn("anna@example.org")
        // A page size of two makes the five lists arrive over several pages.
        AppState.sync.fullPullLimit = 2
        val phone = device("phone", "anna@example.org")
        runBlocking { repeat(5) { phone.createList("L$it", null) } }
        sync()
        assertEquals(5, store.listsLocal().size)
        // The cursor is kept, so the next sync fetches only L5.
        assertTrue(store.metaGet("cursor") != null)
        runBlocking { phone.createList("L5", null) }
        sync()
        assertEquals(listOf("L0", "L1", "L2", "L3", "L4", "L5"), store.listsLocal().map { it.name }.sorted())
    }
}
