package de.jw69.todo

/** A row of the main list: a group header, an empty-group entry or a list entry. */
internal sealed interface MainRow {
    /**
     * Must be unique across every row shown together in one list.
     */
    val key: String
}
