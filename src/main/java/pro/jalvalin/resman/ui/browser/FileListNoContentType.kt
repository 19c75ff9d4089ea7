package pro.jalvalin.resman.ui.browser

/**
 * Gives every item a null content type, whatever the item is.
 */
internal object FileListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
