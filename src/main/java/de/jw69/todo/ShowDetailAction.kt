/*
 * Callback that puts its task into the shared detail state, replacing any earlier value.
 */
package de.jw69.todo

import androidx.compose.runtime.MutableState

private class ShowDetailAction(
    private val task: Task,
    private val detailTask: MutableState<Task?>,
) : () -> Unit {
    override fun invoke() {
        detailTask.value = task
    }
}
