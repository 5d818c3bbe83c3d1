/*
 * Wraps a task group as a header row, keyed by its cid.
 */
package de.jw69.todo

/**
 * The "grp-" prefix keeps this key apart from the "grpempty-" key that the same group's empty
 * entry gets.
 */
internal data class MainGroup(val group: TaskGroup) : MainRow { override val key = "grp-${group.cid}" }
