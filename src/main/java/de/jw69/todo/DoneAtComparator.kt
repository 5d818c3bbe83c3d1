package de.jw69.todo

/**
 * Vergleicht Aufgaben anhand ihres normalisierten `doneAt`-Zeitstempels
 * mit dem übergebenen Comparator.
 */
internal class DoneAtComparator<T>(
    private val comparator: Comparator<String>,
) : Comparator<T> {
    override fun compare(
        o1: T,
        o2: T,
    ): Int {
        // A non-Task element makes the cast throw. Ordering applies the given comparator to the
        // normIso results.
        val a = LocalStore.normIso((o1 as Task).doneAt)
        val b = LocalStore.normIso((o2 as Task).doneAt)
        return comparator.compare(a, b)
    }
}
