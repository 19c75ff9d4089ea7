package pro.jalvalin.resman.ui.browser

/**
 * Gives every item a null key, whatever the item is.
 */
internal object FileListNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
