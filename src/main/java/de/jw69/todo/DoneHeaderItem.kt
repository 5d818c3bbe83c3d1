/*
 * Renders the header row of the done section: a clickable row whose arrow icon and task count
 * reflect whether the section is collapsed. The class holds the shared collapse state, the task
 * list and the done tasks. A click hands the negated current state, together with the list, to
 * setDoneCollapsed. The icon reads the same state through isDoneCollapsed, so it switches arrows
 * once the state changes and the row recomposes.
 */
package de.jw69.todo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Kopfzeile des Erledigt-Bereichs: zeigt die Anzahl der erledigten
 * Aufgaben und klappt den Bereich per Klick auf bzw. zu.
 */
internal class DoneHeaderItem(
    private val doneCollapsed: MutableState<Boolean>,
    private val list: TaskList,
    private val done: List<Task>,
) {

    /**
     * This is an extension on LazyItemScope, so it can only be called from inside a lazy list item
     * block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // clickable comes before padding, so the padded area around the content also reacts to
        // taps. The test tag "doneHeader" lets UI tests find this row.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag("doneHeader")
                    .clickable { setDoneCollapsed(list, doneCollapsed, !isDoneCollapsed(doneCollapsed)) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector =
                    if (isDoneCollapsed(doneCollapsed)) {
                        // A collapsed section shows the right-pointing arrow, which is mirrored
                        // automatically in right-to-left layouts.
                        Icons.AutoMirrored.Filled.KeyboardArrowRight
                    } else {
                        // An expanded section shows the downward chevron.
                        Icons.Filled.ExpandMore
                    },
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            // The done count is passed as the format argument of the string resource; with three
            // done tasks, done.size is 3.
            Text(
                text = stringResource(R.string.tasks_done_header, done.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
