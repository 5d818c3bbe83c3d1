package de.jw69.todo

/**
 * Liefert den Content-Type des Elements an der gegebenen Position.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws. A null from contentType is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
