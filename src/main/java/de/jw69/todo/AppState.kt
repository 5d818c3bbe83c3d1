package de.jw69.todo

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob

/** Process-wide singletons: API, local store, sync; restores the persisted session. */
object AppState {
    lateinit var api: Api
    lateinit var store: LocalStore
    lateinit var sync: SyncManager
    lateinit var prefs: SharedPreferences

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main dispatching keeps flow
     * updates on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var appRef: Context? = null
    fun appContext(): Context? = appRef

    private var initialized = false

    fun init(context: Context) {
        val app = context.applicationContext
        // Repeat calls with the same application context do nothing. A different one closes the
        // old store and clears session state before everything is rebuilt.
        if (initialized && appRef === app) return
        if (initialized && appRef !== app) {
            // A failing close is ignored so that re-initialisation still completes.
            runCatching { if (::store.isInitialized) store.close() }
            initialized = false
            _session.value = null
            _bootstrapping.value = false
        }
        initialized = true
        appRef = app
        prefs = context.applicationContext.getSharedPreferences(Api.PREFS, Context.MODE_PRIVATE)
        api = Api(prefs)
        store = LocalStore(context)
        sync = SyncManager(api, store, prefs)
        watchNetwork(context)
        // A failure while rescheduling reminders never stops init.
        runCatching { ReminderScheduler.rescheduleAll(app, store) }

        // Restore the session from persisted tokens, then verify it against the server.
        if (api.hasSession() && api.user != null) {
            // The cached user is published at once while bootstrapping is true, so the UI need not
            // wait for the network.
            _bootstrapping.value = true
            _session.value = Session(api.user!!)
            scope.launch {
                try {
                    val u = api.me()
                    // A null access token is saved as an empty string.
                    api.saveSession(u, api.accessToken ?: "", api.refreshToken, u.email)
                    _session.value = Session(u)
                } catch (e: ApiException) {
                    // Only a genuine auth loss logs out. Other failures keep the cached session.
                    if (e.code == "SESSION_EXPIRED" || e.code == "INVALID_REFRESH_TOKEN") {
                        _session.value = null
                    }
                } finally {
                    // This runs on every outcome, so bootstrapping always clears. Sync starts only
                    // if the session survived verification.
                    _bootstrapping.value = false
                    if (_session.value != null) sync.requestSync()
                }
            }
        }
    }

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    private val _bootstrapping = MutableStateFlow(false)
    /** True while the cached session is being validated. */
    val bootstrapping: StateFlow<Boolean> = _bootstrapping

    /** When connectivity returns, request a sync after a short delay; when it is lost, mark sync offline. */
    private fun watchNetwork(context: Context) {
        // If registering the callback throws, network watching is skipped and init continues.
        runCatching {
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Waits 1.2 s after the network appears before requesting a sync.
                        scope.launch { delay(1200); sync.requestSync() }
                    }
                    override fun onLost(network: Network) {
                        sync.setStatusOffline()
                    }
                },
            )
        }
    }

    fun onLoggedIn(u: User) {
        _session.value = Session(u)
        sync.requestSync()
    }

    fun onLoggedOut() {
        _session.value = null
    }

    // --- Last-open list memory (per user, survives app restart) ---------------------------

    private fun lastListKey(userId: String) = "lastList.$userId"

    /** Remember [cid] as the last open list (or "__upcoming__") for [userId]. */
    fun setLastList(userId: String, cid: String) {
        // An empty user id or blank cid is ignored, leaving any earlier value in place.
        if (userId.isEmpty() || cid.isBlank()) return
        prefs.edit().putString(lastListKey(userId), cid).apply()
    }

    /**
     * The remembered list for [userId], or null if none. Real list cids are checked against the
     * lists visible to the user in the local store; "__upcoming__" is returned as is.
     */
    fun resolveLastList(userId: String): String? {
        if (userId.isEmpty()) return null
        // A stored blank value counts as no value.
        val c = prefs.getString(lastListKey(userId), null)?.ifBlank { null } ?: return null
        if (c == "__upcoming__") return "__upcoming__"
        // A store error, or a list the user can no longer see, yields null.
        val hit = runCatching { store.listVisibleTo(c, userId) }.getOrNull() ?: return null
        return hit.cid
    }
}

/** The signed-in user of a live session. */
data class Session(val user: User)
