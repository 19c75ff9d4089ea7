/*
 * Draws one row of the file list. The entry at the given index is shown as a FileEntryRow,
 * followed by an outline-colored divider whose thickness comes from the visual style. Click and
 * long-click handlers are remembered per callback and entry, so a row keeps the same objects
 * across recompositions.
 */
package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.ui.theme.ResmanVisualStyle

internal class FileListItem(
    private val items: List<FileEntry>,
    private val selectedPaths: Set<String>,
    private val isSelectionMode: Boolean,
    private val onEntryClick: (FileEntry) -> Unit,
    private val onEntryLongClick: (FileEntry) -> Unit,
    private val visualStyle: ResmanVisualStyle,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        FileEntryRow(
            entry = entry,
            isSelected = selectedPaths.contains(entry.path),
            isSelectionMode = isSelectionMode,
            onClick = remember(onEntryClick, entry) { FileEntryClick(onEntryClick, entry) },
            onLongClick = remember(onEntryLongClick, entry) { FileEntryLongClick(onEntryLongClick, entry) },
        )
        HorizontalDivider(
            thickness = visualStyle.borderWidth,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}
