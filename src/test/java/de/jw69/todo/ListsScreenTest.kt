/*
 * Checks the lists screen through AppDriver: row order and counts, creating lists and groups, drag
 * reordering, the drawer's actions and sign-out. Each test signs Anna in on the app's own
 * "session" preferences before starting the driver, so the app opens on the lists screen. Data is
 * often created directly in AppState.store and made visible with a tap on refresh. Assertions read
 * either the store or the screen lines.
 */
package de.jw69.todo

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.TodoServer

@RunWith(RobolectricTestRunner::class)
class ListsScreenTest {
    private val server = TodoServer().start()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * These are getters rather than stored values, so AppState's store and user are read at each
     * use, after the app has started and signed in.
     */
    private val store get() = AppState.store
    private val me get() = AppState.api.user!!.id

    @After fun stop() {
        AppDriver.end()
        server.stop()
    }

    /**
     * Registers and logs in on the given preferences; with "session" these are the app's own, so
     * the app starts signed in.
     */
    private fun account(prefs: String, email: String) = Api(ctx.getSharedPreferences(prefs, 0)).apply {
        saveServerUrl(server.baseUrl)
        runBlocking { register(email, "geheim1!", email.substringBefore('@')); login(email, "geheim1!") }
    }

    /** Anna, signed in, with the app started on the lists screen. */
    private fun app() = account("session", "anna@example.org").let { AppDriver().start(server.baseUrl) }

    private fun AppDriver.shows(text: String) = assertTrue("'$text' in ${screen()}", screen().any { text in it })

    /** The lines of the lists screen's body, from the Upcoming row to the title bar. */
    private fun AppDriver.rows() = screen().takeWhile { it != "#drawerMenu" }.filterNot { it.startsWith("#") }
        .map { it.substringBefore(" #") }

    @Test fun showsListsAndGroupsInOrderWithCountsAndOpensScreens() {
        val bob = account("bob", "bob@example.org")
        // Bob shares one of his lists by an editor link. Anna redeems it directly on the stub
        // below, using the link's last path segment, so the list appears only after a refresh.
        val link = runBlocking { bob.createShareLink(bob.createList("Bobs", null).id, "editor").url!! }
        val app = app()
        app.shows("No lists yet")
        server.rows.redeem(server.accounts.byId.values.first { it.email == "anna@example.org" }, link.substringAfterLast('/'))
        // These local changes are made between refreshes; the second refresh syncs them before the
        // rows are read.
        val g = store.createGroupLocal("Haus", me)
        app.tap("refresh")
        val l = store.createListLocal("Putzen", null, me)
        store.setListGroupLocal(l, g)
        store.createTaskLocal(l, "Bad", "2030-01-01")
        store.createTaskLocal(l, "Küche", null)
        store.applyMixedOrderLocal(listOf(store.createListLocal("Arbeit", null, me), "grp-$g"))
        app.tap("refresh")
        // The expected rows include one dated task counted under Upcoming, Bob's shared list with
        // its owner and role line, and Putzen with its two tasks below the group header.
        app.shows("All synced")
        assertEquals(listOf("Upcoming", "1", "Arbeit", "(Move list)", "Bobs", "by bob · Editor", "(Shared)", "(Move list)",
            "Haus", "2", "(Group options)", "Putzen", "2", "(Move list)"), app.rows())
        app.tap("Upcoming")
        app.shows("Bad")
        app.back()
        app.tap("Putzen")
        app.shows("Küche")
        app.back()
        app.tap("searchAction")
        app.shows("Search tasks")
    }

    @Test fun createsListsWithNameColourAndIconOrSeedsDemoData() {
        val app = app()
        app.tap("newList")
        app.tap("Save")
        app.shows("Please enter a name.")
        // The leading and trailing spaces are trimmed from the saved name.
        app.type("listName", "  Einkauf ")
        app.tap("color-#D9534F")
        app.tap("icon-\uD83D\uDED2")
        app.tap("Save")
        val list = store.listsLocal().single()
        assertEquals(listOf("Einkauf", "#D9534F", "\uD83D\uDED2"), listOf(list.name, list.color, list.icon))
        // The name "CreateDemoData" seeds demo data instead of creating a list. The second try
        // only shows a toast, so the count stays at five, Einkauf included.
        repeat(2) {
            app.tap("newList")
            app.type("listName", "CreateDemoData")
            app.tap("Save")
        }
        assertEquals("Demo data already exists", ShadowToast.getTextOfLatestToast())
        app.shows("Welcome")
        assertEquals(5, store.listsLocal().size)
    }

    @Test fun createsRenamesCollapsesAndDeletesGroups() {
        val app = app()
        app.tap("newGroup")
        app.type("groupName", "Familie")
        app.tap("groupSave")
        val g = store.groupsLocal().single().cid
        app.shows("No lists in this group")
        // Tapping the header collapses the group, which is stored under groupCollapsedKey, and
        // hides the empty-group hint.
        app.tap("group-$g")
        assertTrue(AppState.prefs.getBoolean(groupCollapsedKey(g), false))
        assertTrue(app.screen().none { "No lists in this group" in it })
        app.tap("groupMenu-$g")
        app.tap("groupEdit")
        app.type("groupName", "Family")
        app.tap("groupSave")
        app.shows("Family")
        app.tap("groupMenu-$g")
        app.tap("groupDelete")
        app.tap("confirmGroupDelete")
        assertTrue(store.groupsLocal().isEmpty())
    }

    @Test fun dragReordersListsAndMovesThemIntoAndOutOfGroups() {
        val app = app()
        val (a, b, c) = listOf("A", "B", "C").map { store.createListLocal(it, null, me) }
        val g = store.createGroupLocal("G", me)
        store.applyMixedOrderLocal(listOf(a, b, c, "grp-$g"))
        app.tap("refresh")
        // Drag distances are in pixels, so dp values are scaled by the display density.
        val dp = ctx.resources.displayMetrics.density
        // Dragging 130 dp down moves A past B and C to the end of the top level; the next 70 dp
        // drops it into the group that follows.
        app.drag("list-$a", 130 * dp)
        assertEquals(listOf("B", "C", "A"), store.listsLocal().map { it.name })
        app.drag("list-$a", 70 * dp)
        app.tap("refresh")
        assertEquals(g, store.listByCid(a)!!.groupCid)
        // Dropped below the group's last member, C joins the group; dropped on its header, B goes first in it.
        app.drag("list-$c", 120 * dp)
        app.drag("list-$b", 50 * dp)
        assertEquals(listOf("B" to g, "A" to g, "C" to g), store.listsLocal().map { it.name to it.groupCid })
        // Dragged up past the group header, A leaves the group.
        app.drag("list-$a", -160 * dp)
        app.tap("refresh")
        assertNull(store.listByCid(a)!!.groupCid)
        app.drag("group-$g", -180 * dp)
        // The single-letter rows are the list and group names, and G now comes first.
        assertEquals(listOf("G", "B", "C", "A"), app.rows().filter { it.length == 1 })
    }

    @Test fun drawerShowsUserExportsAboutAndLanguage() {
        val app = app()
        app.tap("drawerMenu")
        app.shows("anna@example.org")
        app.tap("exportAction")
        app.shows("Export created")
        // The export starts a chooser whose wrapped send intent carries the CSV as a stream.
        val send = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // (Closing the stream needs java.io opened to Robolectric on Java 17, so it is left open.)
        assertTrue(ctx.contentResolver.openInputStream(uri)!!.reader().readText().startsWith("list,owner,title"))
        app.tap("drawerMenu")
        app.tap("aboutAction")
        app.shows("Version 0.23")
        app.tap("aboutPrivacy")
        // The privacy link is built from the server's root address, not from the API base.
        assertEquals(server.rootUrl + "/privacy", shadowOf(app.activity).nextStartedActivity.dataString)
        app.tap("aboutClose")
        app.tap("drawerMenu")
        app.tap("languageAction")
        app.tap("langDe")
        app.shows("Demnächst")
    }

    @Test fun bugReportValidatesAndSends() {
        val app = app()
        app.tap("drawerMenu")
        app.tap("bugReportAction")
        app.tap("bugSubmit")
        // Submitting the empty form shows all three field errors after a single tap.
        listOf("Please enter a title.", "Please describe the bug.", "Please list the steps").forEach { app.shows(it) }
        app.type("bug-title", "Absturz")
        app.type("bug-description", "Beim Öffnen")
        app.type("bug-steps", "1. Öffnen")
        app.tap("sev-high")
        app.tap("bugSubmit")
        app.shows("Thanks! Your bug report has been sent.")
    }

    @Test fun accountDeletionNeedsThePasswordAndSignOutAsksFirst() {
        val app = app()
        app.tap("drawerMenu")
        app.tap("deleteAccountAction")
        // An empty password is caught before any request; a wrong one gets the server's credential
        // error.
        app.tap("deleteSubmit")
        app.shows("Please enter your password.")
        app.type("deletePassword", "falsch1!")
        app.tap("deleteSubmit")
        app.shows("Wrong email or password.")
        app.type("deletePassword", "geheim1!")
        app.tap("deleteSubmit")
        app.shows("Request sent.")
        app.tap("deleteClose")
        app.tap("drawerMenu")
        app.tap("logoutAction")
        app.tap("confirmLogout")
        assertNull(AppState.session.value)
    }
}
