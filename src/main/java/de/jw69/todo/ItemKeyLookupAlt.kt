package de.jw69.todo

/**
 * Liefert den Key des Elements an der gegebenen Position.
 */
internal class ItemKeyLookupAlt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Behaves like ItemKeyLookup: an index outside items throws, and keys are non-null.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
