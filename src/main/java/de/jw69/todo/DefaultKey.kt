package de.jw69.todo

/**
 * Default-Lambda, das für jedes Element `null` liefert.
 */
internal object DefaultKey : (Any?) -> Nothing? {
    /**
     * Always returns null for any element, including null, so no element gets a key from it.
     */
    override fun invoke(item: Any?): Nothing? = null
}
