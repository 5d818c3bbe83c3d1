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
 * Chip that shows the quick due date picked for a new task. Tapping it clears that date.
 */
internal class TasksScreen4_1_1_3(
    private val context: Context,
    private val newDue: MutableState<String?>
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
                    1966136482,
                    changed,
                    -1,
                    "de.jw69.todo.TasksScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TasksScreen.kt:410)"
                )
            }
            // Only the first element of dueLabel's result goes into the chip text, as the single
            // format argument.
            val label = stringResource(R.string.task_quick_due_chip, arrayOf<Any?>(dueLabel(context, tasksScreenLambda29(newDue), false).first), composer, 0)
            val modifier = Modifier.Companion.padding(horizontal = 10.dp, vertical = 4.dp)
            // Tapping the chip clears the chosen due date
            composer.startReplaceGroup(327944784)
            var onClear = composer.rememberedValue()
            // Cached once with no key, so every tap writes null to the newDue captured on first
            // composition.
            if (onClear == Composer.Empty) {
                onClear = { tasksScreenLambda30(newDue, null) }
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
