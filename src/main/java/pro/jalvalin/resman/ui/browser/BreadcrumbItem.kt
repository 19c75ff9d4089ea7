/*
 * Draws one breadcrumb entry of a lazy row: the segment at the given index appears as a rounded,
 * bordered chip, and every chip except the last can be clicked and is followed by a slash
 * separator. The chip's click handler and content come from BreadcrumbSegmentClick and
 * BreadcrumbSegmentLabel objects.
 */
package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import pro.jalvalin.resman.R
import pro.jalvalin.resman.ui.theme.ResmanVisualStyle

internal class BreadcrumbItem(
    private val items: List<BreadcrumbSegment>,
    private val segments: List<BreadcrumbSegment>,
    private val onSegmentClick: (BreadcrumbSegment) -> Unit,
    private val visualStyle: ResmanVisualStyle,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val segment = items[index]
        // Whether a chip is last is checked against segments, not items. With three segments,
        // index 2 is last, so it is drawn in the primary color, cannot be clicked and gets no
        // separator.
        val isLast = index == segments.lastIndex
        // A root segment shows the localized storage-root label instead of its own label.
        val label = if (segment.isRoot) stringResource(R.string.storage_root_label) else segment.label

        // remember keyed on callback and segment keeps the same click object across recompositions
        // until either one changes. The label object is cached the same way by isLast and label.
        Surface(
            modifier = Modifier.clickable(enabled = !isLast, onClick = remember(onSegmentClick, segment) { BreadcrumbSegmentClick(onSegmentClick, segment) }),
            shape = RoundedCornerShape(4.dp),
            color = if (isLast) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
            border = BorderStroke(visualStyle.borderWidth, MaterialTheme.colorScheme.outline),
            content = { remember(isLast, label) { BreadcrumbSegmentLabel(isLast, label) }() },
        )

        if (!isLast) {
            Text(
                text = "/",
                modifier = Modifier.padding(horizontal = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
