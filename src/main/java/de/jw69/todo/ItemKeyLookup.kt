package de.jw69.todo

/**
 * Liefert den Key des Elements an der gegebenen Position.
 */
internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. The key function must return a
     * non-null value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
