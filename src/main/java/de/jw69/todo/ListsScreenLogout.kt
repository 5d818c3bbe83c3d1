package de.jw69.todo

/** Logs out at the server, then resets the app state. */
internal suspend fun ListsScreenLogout(api: Api) {
    api.logout()
    // Runs only after logout returns, so a throwing logout leaves the app state untouched.
    AppState.onLoggedOut()
}
