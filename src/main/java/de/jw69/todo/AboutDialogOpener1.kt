package de.jw69.todo

import android.content.Context

/** Forwards a tapped link to the About dialog's open function. */
private class AboutDialogOpener1(val ctx: Context) : (String) -> Unit {
    /**
     * Passes the url through unchanged, paired with the context held since construction.
     */
    override fun invoke(url: String) {
        AboutDialogOpen(ctx, url)
    }
}
