/*
 * Wraps a task group as its empty-group row, keyed by its cid.
 */
package de.jw69.todo

internal data class MainGroupEmpty(val group: TaskGroup) : MainRow { override val key = "grpempty-${group.cid}" }
