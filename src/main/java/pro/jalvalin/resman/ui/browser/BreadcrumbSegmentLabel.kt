/*
 * Draws a breadcrumb chip's text on a single line with padding. The text is onPrimary on the
 * highlighted last chip and onSurface on the others, so it contrasts with the chip's color.
 */
package pro.jalvalin.resman.ui.browser

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BreadcrumbSegmentLabel(
    private val isLast: Boolean,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (isLast) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
