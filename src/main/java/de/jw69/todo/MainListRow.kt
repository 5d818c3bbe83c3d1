/*
 * Wraps a task list as a main-list row, with an indentation flag.
 */
package de.jw69.todo

internal data class MainListRow(val list: TaskList, val indented: Boolean) : MainRow {
    /**
     * Unlike the group rows, the key is the list's bare cid, with no prefix.
     */
    override val key = list.cid
}
