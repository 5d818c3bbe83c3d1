/*
 * Provides a drawer entry and a dialog for choosing the app language: follow the system, German or
 * English. The menu item only calls onOpen, so the caller decides when to show LanguageDialog. The
 * dialog reads the current mode from LangPrefs and marks the matching row. Picking a row calls
 * LangPrefs.applyNow at once, while Close and dismissal only call onDismiss and do not revert the
 * choice.
 */
package de.jw69.todo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Sprachauswahl: Menuepunkt im Drawer oeffnet den Dialog mit den Sprach-Optionen.
// Umgeschaltet wird sofort per LangPrefs.applyNow.
@Composable
fun LanguageMenuItem(onOpen: () -> Unit) {
    // selected is fixed to false because this item opens a dialog rather than a destination, so it
    // is never highlighted.
    NavigationDrawerItem(
        label = { Text(stringResource(R.string.language)) },
        selected = false,
        onClick = onOpen,
        icon = { Text("🌐") },
        modifier = Modifier.testTag("languageAction")
    )
}

@Composable
fun LanguageDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // current is not held in Compose state, so the marked row reflects whatever LangPrefs.mode
    // returns each time the dialog recomposes.
    val current = LangPrefs.mode(ctx)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("languageClose")
            ) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.language)) },
        text = {
            Column {
                // Each row is marked by comparing current with one MODE_ constant, so a stored
                // value matching none of the three leaves every row unmarked.
                LanguageOption(R.string.language_system, "langSystem", current == LangPrefs.MODE_SYSTEM) {
                    LangPrefs.applyNow(ctx, LangPrefs.MODE_SYSTEM)
                }
                LanguageOption(R.string.language_de, "langDe", current == LangPrefs.MODE_DE) {
                    LangPrefs.applyNow(ctx, LangPrefs.MODE_DE)
                }
                LanguageOption(R.string.language_en, "langEn", current == LangPrefs.MODE_EN) {
                    LangPrefs.applyNow(ctx, LangPrefs.MODE_EN)
                }
            }
        }
    )
}

@Composable
private fun LanguageOption(labelRes: Int, tag: String, selected: Boolean, onClick: () -> Unit) {
    // The click handler and test tag sit on the whole row, so taps and UI tests target the row
    // rather than the radio button.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Klick wird von der ganzen Zeile behandelt
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(labelRes), style = MaterialTheme.typography.bodyLarge)
    }
}
