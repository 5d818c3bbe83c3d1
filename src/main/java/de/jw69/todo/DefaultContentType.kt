package de.jw69.todo

/**
 * Default-`contentType`, das für jedes Element `null` liefert.
 */
internal object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Always null, so no element is given a content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
