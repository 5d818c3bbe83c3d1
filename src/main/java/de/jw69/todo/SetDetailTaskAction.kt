package de.jw69.todo

import androidx.compose.runtime.MutableState

/**
 * Öffnet das Detail-Sheet für die Aufgabe, indem sie als Detail-Aufgabe
 * gesetzt wird.
 */
internal class SetDetailTaskAction(
    private val task: Task,
    private val detailTask: MutableState<Task?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the captured task into the shared state is what opens the detail sheet.
        setDetailTask(detailTask, task)
    }
}
