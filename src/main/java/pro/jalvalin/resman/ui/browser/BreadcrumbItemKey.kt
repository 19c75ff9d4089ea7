/*
 * Maps a list index to the caller's key, built from the index and its segment.
 */
package pro.jalvalin.resman.ui.browser

internal class BreadcrumbItemKey(
    private val key: (Int, BreadcrumbSegment) -> Any,
    private val items: List<BreadcrumbSegment>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
