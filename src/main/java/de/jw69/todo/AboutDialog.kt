/*
 * Shows the About dialog and opens the server's legal pages in the browser. Each of the three
 * legal buttons builds its url with legalUrl from the API's server address. It hands that url to
 * an opener object that holds the composition's context, and every opener calls AboutDialogOpen,
 * which fires a VIEW intent. A failing startActivity is caught, so the dialog stays as it is.
 */
package de.jw69.todo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Forwards a tapped link to the About dialog's open function. */
private class AboutImpressumOpener(val ctx: Context) : (String) -> Unit {
    /**
     * Passes the url through unchanged, paired with the context held since construction.
     */
    override fun invoke(url: String) {
        AboutDialogOpen(ctx, url)
    }
}

/** Opens [url] in the browser; without one nothing happens. */
internal fun AboutDialogOpen(ctx: Context, url: String) {
    // Uri.parse does not check the url. A malformed address only shows up as a failure in
    // startActivity, and the runCatching below catches that failure.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // A context that is not an Activity, such as the application context, cannot start an activity
    // without FLAG_ACTIVITY_NEW_TASK. An Activity context opens the page on its own task.
    if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching catches errors such as ActivityNotFoundException when no app handles the url, so
    // the tap then does nothing.
    runCatching { ctx.startActivity(intent) }
}

/** The legal pages live on the server's site, beside its API. */
internal fun legalUrl(page: String): String =
    AppState.api.serverUrl.trimEnd('/').removeSuffix("/api/v1") + "/" + page

/** About: app version and the legal links. */
@Composable
internal fun AboutDialog(onDismiss: () -> Unit) {
    // The context is read here in the composable. The click lambdas below only capture it, because
    // they cannot read a CompositionLocal themselves.
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("aboutClose")) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.about_title)) },
        text = {
            Column {
                Text(stringResource(R.string.about_version, BuildConfig.VERSION_NAME))
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.about_legal_heading), style = MaterialTheme.typography.titleSmall)
                // legalUrl drops a trailing slash and then a trailing "/api/v1", so a server url
                // like "<server>/api/v1/" gives "<server>/impressum".
                TextButton(onClick = { AboutImpressumOpener(ctx)(legalUrl("impressum")) }, modifier = Modifier.testTag("aboutImpressum")) {
                    Text(stringResource(R.string.about_impressum))
                }
                TextButton(onClick = { AboutPrivacyOpener(ctx)(legalUrl("privacy")) }, modifier = Modifier.testTag("aboutPrivacy")) {
                    Text(stringResource(R.string.about_privacy))
                }
                TextButton(onClick = { AboutTermsOpener(ctx)(legalUrl("terms")) }, modifier = Modifier.testTag("aboutTerms")) {
                    Text(stringResource(R.string.about_terms))
                }
            }
        },
    )
}
