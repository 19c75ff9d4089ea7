package pro.jalvalin.resman.ui.browser

/**
 * An index outside items still throws, even though the result is null.
 */
internal class BreadcrumbItemContentType(
    private val items: List<BreadcrumbSegment>,
) : (Int) -> Any? {
    // The item is still looked up, but breadcrumb items have no content type.
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
