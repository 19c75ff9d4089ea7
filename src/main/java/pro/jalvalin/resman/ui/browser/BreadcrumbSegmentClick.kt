/*
 * Binds one segment to the segment-click callback as a no-argument click handler.
 */
package pro.jalvalin.resman.ui.browser

internal class BreadcrumbSegmentClick(
    private val onSegmentClick: (BreadcrumbSegment) -> Unit,
    private val segment: BreadcrumbSegment,
) : () -> Unit {
    override fun invoke() = onSegmentClick(segment)
}
