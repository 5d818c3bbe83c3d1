package de.jw69.todo

import android.content.Context
import android.content.Intent
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.TodoServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import javax.imageio.ImageIO

/** The tasks, Upcoming and Search screens, driven through MainActivity against the server stand-in. */
@OptIn(InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class TasksScreenTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server, and
     * stop() shuts it down afterwards.
     */
    private val server = TodoServer().start()
    /**
     * Set by signIn. Helpers that read ann.user throw UninitializedPropertyAccessException if
     * signIn was not called first.
     */
    private lateinit var ann: Api
    private val store get() = AppState.store
    /**
     * ISO form such as "2030-01-03", the same form as dueDate and as the date chip text tapped in
     * addsTasksWithQuickDueDateAndReminder.
     */
    private val today = LocalDate.now().toString()

    @After fun stop() {
        AppDriver.end()
        server.stop()
    }

    private fun account(email: String, prefs: String): Api {
        val p = RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE)
        p.edit().putString("serverUrl", server.baseUrl).commit()
        return Api(p).also { runBlocking { it.register(email, "Secret-123", email.substringBefore('@')); it.login(email, "Secret-123") } }
    }

    /** Ann signs in (the app's own session); her local store is set up for her. */
    private fun signIn(): String {
        ann = account("ann@example.org", "session")
        AppState.init(RuntimeEnvironment.getApplication())
        // Records Ann's user id as the store's "syncUser" and returns it, e.g. for setLastList in
        // the Upcoming test.
        return ann.user!!.id.also { store.metaSet("syncUser", it) }
    }

    /** A local list of Ann's with tasks "title" or "title@due"; the app opens on it. */
    private fun list(name: String, vararg tasks: String): String {
        // The colour "#FF0000" is the pure red pixel that addsTasksWithQuickDueDateAndReminder
        // looks for in the screenshot.
        val cid = store.createListLocal(name, "#FF0000", ann.user!!.id)
        // "Bread@2030-01-03" splits into the title "Bread" and the due date "2030-01-03". "Tea"
        // has no second part, so getOrNull(1) gives a null due date.
        tasks.map { it.split('@') }.forEach { store.createTaskLocal(cid, it[0], it.getOrNull(1)) }
        // Each call overwrites the last list, so the app opens on the list created last unless a
        // test sets it again.
        AppState.setLastList(ann.user!!.id, cid)
        return cid
    }

    /** Bob's list "Plans" with task "Paint", shared with Ann through a link of [permission]. */
    private fun bobShares(permission: String) = runBlocking {
        val bob = account("bob@example.org", "bob")
        val l = bob.createList("Plans", null)
        bob.createTask(l.id, "Paint", null)
        redeem(bob.createShareLink(l.id, permission).url!!, ann)
        bob to l.id
    }

    private fun redeem(url: String, by: Api) {
        // Only the last path segment of the link is used, e.g. ".../abc" is posted to
        // "/share-links/abc/redeem" with the redeemer's bearer token. Any status other than 200
        // fails the test during setup.
        val c = URL("${server.baseUrl}/share-links/${url.substringAfterLast('/')}/redeem").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Authorization", "Bearer ${by.accessToken}")
        assertEquals(200, c.responseCode)
    }

    private fun launch() = AppDriver().start(server.baseUrl)

    /**
     * Walks depth-first with parents before children, over every compose root: the content plus
     * each open dialog, sheet or popup. The unmerged tree keeps each node's own texts and actions.
     */
    private fun AppDriver.nodes(): List<SemanticsNode> {
        fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { tree(it) }
        return activity.composeRoots.flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * A Text entry must equal the text exactly, and a content description must equal one entry of
     * the list. Throws NoSuchElementException when no node matches.
     */
    private fun AppDriver.node(text: String) = nodes().first { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /**
     * A node counts as disabled if it or any ancestor carries Disabled, e.g. a label inside a
     * disabled Save button.
     */
    private fun AppDriver.enabled(text: String) =
        generateSequence(node(text)) { it.parent }.none { SemanticsProperties.Disabled in it.config }

    /**
     * Substring match on any screen() entry, so "Completed" matches "Completed (2)".
     */
    private fun AppDriver.shows(text: String) = screen().any { it.contains(text) }

    /** Texts in screen order, among [of]. */
    private fun AppDriver.order(vararg of: String) = screen().filter { it in of }

    /** The keyboard's Done on the (only) text field of the screen. */
    private fun AppDriver.imeDone() {
        // The action's Boolean result is ignored. settle() lets the resulting recomposition finish
        // before the test reads the screen.
        nodes().first { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action?.invoke()
        settle()
    }

    /** A touch swipe of the row showing [text], leftwards by [fraction] of the screen width. */
    private fun AppDriver.swipeLeft(text: String, fraction: Float) = swipe(text, -fraction * scene.size!!.width)

    /**
     * Looks only in the first local list and gives null when no task has that title, which the
     * deletion checks rely on.
     */
    private fun task(title: String) = store.tasksLocal(store.listsLocal().first().cid).firstOrNull { it.title == title }

    @Test fun addsTasksWithQuickDueDateAndReminder() {
        signIn(); val cid = list("Home", "Bread")
        val app = launch()
        val shot = File.createTempFile("list", ".png").also { app.shot(it) }.let { ImageIO.read(it) }
        val title = app.node("Home").boundsInWindow
        // Scans the pixel row through the vertical centre of the "Home" title, with alpha masked
        // off, for the list's red colour.
        assertTrue((title.left.toInt()..title.right.toInt()).any { shot.getRGB(it, title.center.y.toInt()) and 0xFFFFFF == 0xFF0000 })
        app.type("New task", "Milk"); app.tap("Add")
        // Done on the keyboard adds the task just as the Add button does.
        app.type("New task", "Eggs"); app.imeDone()
        // The due date and reminder chosen here apply to the next task added, Cheese, not to Eggs,
        // which was already added.
        app.tap("Due date"); app.tap("Today"); app.tap("OK")
        app.tap("Reminder"); app.tap("9:00")
        assertFalse(app.shows("9:00"))
        app.tap("Reminder")
        app.type("New task", "Cheese"); app.tap("Add")
        // Tasks keep insertion order: the seeded Bread first, then each added title.
        assertEquals(listOf("Bread", "Milk", "Eggs", "Cheese"), store.tasksLocal(cid).map { it.title })
        val cheese = task("Cheese")!!
        assertEquals(today, cheese.dueDate)
        // 9:00 today in the system default zone, as epoch milliseconds.
        val nine = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(nine, ReminderScheduler.epochMs(cheese.reminderAt))
        // Tapping the chip that shows today's date offers Remove date, so Tea is added with no due
        // date.
        app.tap(today); app.tap("Remove date")
        app.type("New task", "Tea"); app.tap("Add")
        assertNull(task("Tea")!!.dueDate)
        app.type("New task", "   "); app.tap("Add")
        // The whitespace-only title was not added. The five tasks are Bread, Milk, Eggs, Cheese
        // and Tea.
        assertEquals(5, store.tasksLocal(cid).size)
    }

    @Test fun ticksDoneCollapsesPerListAndClearsDone() {
        signIn(); val cid = list("Home", "Bread", "Milk")
        val app = launch()
        // Ticking and then unticking leaves nothing completed, so no Completed section appears.
        app.tap("done-Bread"); app.tap("done-Bread")
        assertFalse(app.shows("Completed"))
        app.tap("done-Bread"); app.tap("done-Milk")
        assertTrue(app.shows("done-Milk [x]"))
        app.tap("Completed (2)")
        assertFalse(app.shows("Bread"))
        // After leaving and reopening Home, the Completed section is still collapsed, so collapse
        // state is kept per list.
        app.back(); app.tap("Home")
        assertTrue(app.shows("Completed (2)")); assertFalse(app.shows("Bread"))
        app.tap("Menu"); app.tap("Delete completed"); app.tap("OK")
        assertEquals(emptyList<Task>(), store.tasksLocal(cid))
    }

    @Test fun editsTaskInSheetDeletesItAndSwipesRowAway() {
        signIn(); list("Home", "Bread", "Milk", "Eggs")
        val app = launch()
        app.tap("Bread")
        // A blank title disables Save.
        app.type("Title", " ")
        assertFalse(app.enabled("Save"))
        app.type("Title", "Rye bread"); app.type("Notes", "whole")
        app.tap("Due date"); app.tap("Today"); app.tap("OK")
        app.tap("Reminder"); app.tap("Today"); app.tap("OK")
        // Hour 24 is rejected and the time dialog stays open, which the following check confirms
        // by finding its Minute field.
        app.type("Hour", "24"); app.tap("OK")
        assertTrue(app.shows("Minute"))
        app.type("Hour", "18"); app.type("Minute", "30"); app.tap("OK")
        app.tap("Save")
        val t = task("Rye bread")!!
        assertEquals(listOf("whole", today), listOf(t.notes, t.dueDate))
        val at = LocalDate.now().atTime(18, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(at, ReminderScheduler.epochMs(t.reminderAt))
        app.tap("Rye bread"); app.tap("Delete"); app.tap("OK")
        assertNull(task("Rye bread"))
        // A swipe of 20% of the width stays below the 40% threshold checked in
        // swipeNeedsMinimumAndFortyPercent. The 60% swipe goes past it and deletes Milk.
        app.swipeLeft("Milk", 0.2f)
        assertTrue(task("Milk") != null)
        app.swipeLeft("Milk", 0.6f)
        assertNull(task("Milk"))
    }

    @Test fun listMenuSortsManuallyReordersEditsAndDeletes() {
        signIn(); val cid = list("Home", "C@2030-01-03", "A@2030-01-01", "B@2030-01-02")
        val app = launch()
        // Tasks were inserted as C, A, B, but the screen orders them by due date.
        assertEquals(listOf("A", "B", "C"), app.order("A", "B", "C"))
        app.tap("Menu"); app.tap("Sort manually")
        assertEquals(listOf("A", "B", "C"), app.order("A", "B", "C"))
        // Vertical pitch between two rows, in pixels. Dragging A by 1.5 of it moves A below B.
        val row = app.node("B").boundsInWindow.center.y - app.node("A").boundsInWindow.center.y
        app.advance(1500); app.drag("A", row * 1.5f)
        // The manual order is stored in orderHint and becomes B, A, C.
        assertEquals(listOf("B", "A", "C"), store.tasksLocal(cid).sortedBy { it.orderHint }.map { it.title })
        app.tap("Menu"); app.tap("Edit list"); app.type("listName", "House"); app.tap("Save")
        assertTrue(app.shows("House"))
        app.tap("Menu"); app.tap("Edit list"); app.tap("listDelete"); app.tap("OK")
        assertNull(store.listsLocal().firstOrNull { it.cid == cid })
    }

    @Test fun leavesSharedListServerFirst() {
        signIn(); val (bob, listId) = bobShares("editor")
        val app = launch()
        app.tap("Plans")
        assertTrue(app.enabled("Add"))
        app.tap("Menu"); app.tap("Leave list"); app.tap("OK")
        assertFalse(app.shows("Plans"))
        // The server no longer lists Ann among Bob's shares, so leaving went through the server.
        assertEquals(emptyList<Share>(), runBlocking { bob.getShares(listId) })
    }

    @Test fun offlineLeaveFailsAndUnsyncedListCannotBeShared() {
        signIn(); bobShares("editor")
        val app = launch()
        // The server stops after launch, so the app is already signed in when the leave request
        // fails.
        server.stop()
        app.tap("Plans"); app.tap("Menu"); app.tap("Leave list"); app.tap("OK")
        assertTrue(app.shows("Could not leave the list."))
        // The list is still shown after the failed leave.
        assertTrue(app.shows("Paint"))
        // Draft is created only locally, then settle() lets the screen show it before Share is
        // refused.
        app.back(); store.createListLocal("Draft", null, ann.user!!.id); app.settle(); app.tap("Draft")
        app.tap("Menu"); app.tap("Share")
        assertTrue(app.shows("The list must be synced before you can share it."))
    }

    @Test fun shareDialogCreatesAndSendsLinksListsAndRemovesShares() {
        signIn(); val cid = list("Home", "Bread")
        val app = launch()
        app.tap("Menu"); app.tap("Share"); app.tap("Link to view")
        assertTrue(app.shows("Anyone with the link can only view.")); assertTrue(app.shows("Valid until "))
        // The link is the screen text that starts with the server's root URL.
        val url = app.screen().first { it.startsWith(server.rootUrl) }
        app.tap("Send link")
        // Send link starts a chooser, and the text actually shared is carried by the Intent inside
        // its EXTRA_INTENT.
        val sent = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT))
        val bob = account("bob@example.org", "bob")
        redeem(url, bob)
        app.back(); app.tap("Menu"); app.tap("Share")
        // Shares are listed by the user id of the person who redeemed the link.
        assertTrue(app.shows(bob.user!!.id))
        app.tap("Remove access"); app.tap("OK")
        assertFalse(app.shows(bob.user!!.id))
        // The store maps the local cid to the server list id used to query shares.
        assertEquals(emptyList<Share>(), runBlocking { ann.getShares(store.listByCid(cid)!!.id) })
        app.tap("Link to edit")
        assertTrue(app.shows("Anyone with the link can edit."))
    }

    @Test fun viewerShareBlocksAddingAndEditing() {
        signIn(); bobShares("viewer")
        val app = launch()
        app.tap("Plans")
        // A viewer cannot add tasks, and the done checkbox of Paint is disabled.
        assertFalse(app.enabled("Add")); assertTrue(app.shows("done-Paint [ ] [disabled]"))
        app.tap("Menu")
        assertFalse(app.shows("Sort manually")); assertTrue(app.shows("Leave list"))
        app.back(); app.tap("Paint")
        // The sheet for a viewer has no Save, and the title field is disabled.
        assertFalse(app.shows("Save")); assertTrue(app.shows("\"Paint\" [disabled]"))
    }

    @Test fun upcomingListsDatedOpenTasksAcrossLists() {
        val uid = signIn()
        list("Work", "Report@2030-01-01")
        list("Home", "Bread@2030-01-03", "Milk@2030-01-02", "Tea")
        // "__upcoming__" as the last list makes the app open on Upcoming.
        AppState.setLastList(uid, "__upcoming__")
        val app = launch()
        // Only dated tasks appear, sorted by date across lists. Tea has no date and is left out.
        assertEquals(listOf("Report", "Milk", "Bread"), app.order("Report", "Milk", "Bread", "Tea"))
        // Each row's list tag names its list, in the same order as the rows.
        assertEquals(listOf("Work", "Home", "Home"), app.screen().filter { "#listTag" in it }.map { it.substringBefore(" #") })
        app.tap("done-Report")
        assertFalse(app.shows("Report"))
        app.tap("Milk"); app.tap("Delete"); app.tap("OK")
        assertEquals(listOf("Bread"), app.order("Report", "Milk", "Bread"))
    }

    @Test fun searchFindsTitlesAndNotesTakingWildcardsLiterally() {
        signIn(); val cid = list("Home", "Juice 100%", "Milk", "Bread")
        // Milk is found only through its notes, "low_fat", which contain the '_'.
        store.patchTaskLocal(store.tasksLocal(cid).first { it.title == "Milk" }.cid, notes = "low_fat")
        val app = launch()
        // Back leaves the list for the screen that offers Search.
        app.back(); app.tap("Search")
        app.type("searchField", "%")
        // '%' matches only titles containing a literal '%', not every task.
        assertEquals(listOf("Juice 100%"), app.order("Juice 100%", "Milk", "Bread"))
        app.type("searchField", "_")
        // '_' matches only Milk through its notes, so it is not treated as a one-character
        // wildcard.
        assertEquals(listOf("Milk"), app.order("Juice 100%", "Milk", "Bread"))
        app.type("searchField", "xyz")
        assertTrue(app.shows("No results"))
        app.type("searchField", "e")
        app.tap("done-Juice 100%")
        assertTrue(task("Juice 100%")!!.done)
        app.tap("Bread"); app.tap("Delete"); app.tap("OK")
        assertNull(task("Bread"))
    }

    @Test fun backClosesMenuSheetAndDialogBeforeLeaving() {
        signIn(); list("Home", "Bread")
        val app = launch()
        app.tap("Menu"); app.back()
        assertFalse(app.shows("Edit list")); assertTrue(app.shows("Bread"))
        app.tap("Bread"); app.back()
        assertFalse(app.shows("Notes"))
        app.tap("Due date"); app.back()
        assertFalse(app.shows("Remove date")); assertTrue(app.shows("Bread"))
        app.back()
        // After the menu, sheet and dialog have each been closed by one back press, a final back
        // leaves the list for the screen with the Upcoming row.
        assertTrue(app.shows("#upcomingRow"))
    }

    @Test fun swipeNeedsMinimumAndFortyPercent() {
        // 40% of 1080 is 432. A swipe of -431 falls short and -432 is enough.
        assertFalse(swipeDeleteConfirmed(-431f, 1080, 189f))
        assertTrue(swipeDeleteConfirmed(-432f, 1080, 189f))
        // 40% of 400 is 160, but -188 is still under the 189 minimum, so the swipe is not
        // confirmed.
        assertFalse(swipeDeleteConfirmed(-188f, 400, 189f))
        // Pairs (dx, width): -50 on width 0 gives phase 0, -50 on 1080 gives 1, -500 on 1080 (past
        // 432) gives 2, and a rightward 50 gives 0.
        assertEquals(listOf(0, 1, 2, 0), listOf(-50f, -50f, -500f, 50f).zip(listOf(0, 1080, 1080, 1080)) { dx, w -> swipeDeletePhase(dx, w, 189f) })
    }

    @Test fun datesConvertThroughUtcAndLocalTime() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            // The date maps to midnight UTC even though the default zone is New York.
            assertEquals(1709251200000L, isoToUtcMillis("2024-03-01"))
            // 12:30Z is 07:30 in New York, at UTC-5 on that date.
            assertEquals("07:30", shareLinkExpiryLabel("2024-03-01T12:30:00Z"))
        } finally {
            // Restores the default zone so later tests in the same JVM are not affected.
            TimeZone.setDefault(zone)
        }
    }
}
