package de.jw69.todo

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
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
 * Chip that shows the quick reminder picked for a new task. Tapping it clears that reminder.
 */
internal class TasksScreen4_1_1_4(
    private val context: Context,
    private val newReminder: MutableState<String?>
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        if ((changed and 0x3) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2145526887,
                    changed,
                    -1,
                    "de.jw69.todo.TasksScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TasksScreen.kt:424)"
                )
            }
            // reminderLabel may return null. An empty string is then used so the resource still
            // gets its one format argument.
            val label = stringResource(R.string.task_quick_reminder_chip, arrayOf<Any?>(reminderLabel(context, tasksScreenLambda35(newReminder)) ?: ""), composer, 0)
            val modifier = Modifier.Companion.padding(horizontal = 10.dp, vertical = 4.dp)
            // Tapping the chip clears the chosen reminder
            composer.startReplaceGroup(327973717)
            var onClear = composer.rememberedValue()
            if (onClear == Composer.Empty) {
                // Cached once with no key, so every tap writes null to the newReminder captured on
                // first composition.
                onClear = { tasksScreenLambda36(newReminder, null) }
                composer.updateRememberedValue(onClear)
            }
            composer.endReplaceGroup()
            // clickable is chained after padding, so the padded area around the text also takes
            // the tap.
            Text(label, modifier.clickable(onClick = onClear as () -> Unit), 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.typography.labelMedium, composer, 0, 0, 65532)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
