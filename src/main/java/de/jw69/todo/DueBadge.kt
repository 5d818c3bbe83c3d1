/*
 * Gets both the label text and the overdue flag from dueLabel in one call, passing the completed
 * state along. The flag only chooses between the error colour and the muted variant colour.
 */
package de.jw69.todo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Fälligkeit einer Aufgabe als kurzes Label; überfällige offene Aufgaben in Fehlerfarbe. */
@Composable
fun DueBadge(due: String, done: Boolean) {
    val (label, overdue) = dueLabel(LocalContext.current, due, done)
    Text(
        label,
        style = MaterialTheme.typography.labelSmall,
        color = if (overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
