package de.jw69.todo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd

/**
 * Content of the reminder button. The icon and label use primary while newReminder holds a value,
 * and onSurfaceVariant otherwise.
 */
internal class TasksScreen4_1_1_5_4(
    private val newReminder: MutableState<String?>
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int
    ) {
        // Skip when no change is reported and the composer allows skipping. rowScope is never read
        // here.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1120917372,
                    changed,
                    -1,
                    "de.jw69.todo.TasksScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TasksScreen.kt:455)"
                )
            }
            // Highlighted while a reminder is set
            Icon(Icons.Default.Notifications, null, Modifier.Companion.size(18.dp), if (tasksScreenLambda35(newReminder) != null) {
                // Each colour branch opens its own replace group. Switching between set and unset
                // then swaps that group instead of leaving the composer's slots out of step.
                composer.startReplaceGroup(-1494678235)
                val tint = MaterialTheme.colorScheme.primary
                composer.endReplaceGroup()
                tint
            } else {
                composer.startReplaceGroup(-1494675602)
                val tint = MaterialTheme.colorScheme.onSurfaceVariant
                composer.endReplaceGroup()
                tint
            }, composer, 0x1b0, 0x0)
            // A 6 dp gap keeps the 18 dp icon apart from the label.
            Spacer(Modifier.Companion.width(6.dp), composer, 6)
            // The label repeats the same newReminder check as the icon, so both change colour
            // together.
            Text(stringResource(R.string.task_reminder, composer, 0), null, if (tasksScreenLambda35(newReminder) != null) {
                composer.startReplaceGroup(-1494665339)
                val color = MaterialTheme.colorScheme.primary
                composer.endReplaceGroup()
                color
            } else {
                composer.startReplaceGroup(-1494662674)
                val color = MaterialTheme.colorScheme.onSurfaceVariant
                composer.endReplaceGroup()
                color
            }, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 0x1fffa)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
