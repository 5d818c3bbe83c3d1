/*
 * A string callback that hands each URL, with its held context, to AboutDialogOpen.
 */
package de.jw69.todo

import android.content.Context

internal class AboutPrivacyOpener(val ctx: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        AboutDialogOpen(ctx, url)
    }
}
