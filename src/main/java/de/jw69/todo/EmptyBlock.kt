/*
 * Draws an empty state as a padded column: a title, a small gap, and a hint in the muted variant
 * colour. Callers pass strings that are already resolved, so the block reads no resources itself.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Leerzustand: Überschrift und ein Hinweis darunter. */
@Composable
fun EmptyBlock(title: String, hint: String) {
    // Horizontal and vertical padding differ, which keeps the text clear of the screen edges and
    // away from the content above.
    Column(Modifier.padding(horizontal = 24.dp, vertical = 32.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            hint,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
