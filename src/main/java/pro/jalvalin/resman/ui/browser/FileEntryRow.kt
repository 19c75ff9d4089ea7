/*
 * Draws one browser row from a FileEntry. It picks an icon by kind, builds a details line and lays
 * out an optional checkbox, the icon, the name and the details. The row keeps no state of its own:
 * its look comes only from isSelected and isSelectionMode, and taps and long presses go straight
 * to the caller's callbacks.
 */
package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pro.jalvalin.resman.R
import pro.jalvalin.resman.domain.model.FileEntry

/**
 * One list row: placeholder icon, name and details (folder: label and item count; file: type,
 * size and date). A selected row is filled with primaryContainer.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileEntryRow(
    entry: FileEntry,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The directory check comes first, so a folder whose extension is "zip" still gets the folder
    // icon. The archive check compares with lowercase "zip" exactly.
    val icon = when {
        entry.isDirectory -> R.drawable.ic_folder
        entry.extension == "zip" -> R.drawable.ic_archive
        else -> R.drawable.ic_file
    }
    // listOfNotNull drops the count when childCount is null, so an unknown count leaves only the
    // folder label. With 3 children the line reads label · count text.
    val details = if (entry.isDirectory) {
        listOfNotNull(
            stringResource(R.string.folder_label),
            entry.childCount?.let { stringResource(R.string.folder_items_count, it) },
        )
    } else {
        // An empty extension falls back to the type label. filter then removes any empty formatter
        // result, so a missing part never leaves a doubled " · ". For example, a 6-byte
        // "notes.txt" gives "TXT · size · date".
        listOf(
            entry.extension.uppercase().ifEmpty { stringResource(R.string.file_type_fallback) },
            FileFormatters.formatSize(entry.sizeBytes),
            FileFormatters.formatDate(entry.lastModifiedMillis),
        ).filter { it.isNotEmpty() }
    }
    // The background is set before padding, so the selected fill covers the padded area too. The
    // click area spans the full row width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onCheckedChange the checkbox only shows state, and taps fall through to the
        // row's onClick.
        if (isSelectionMode) Checkbox(checked = isSelected, onCheckedChange = null)
        // Color.Unspecified keeps the drawable's own colours instead of tinting them.
        Icon(painterResource(icon), contentDescription = null, tint = Color.Unspecified)
        Spacer(Modifier.width(12.dp))
        Column {
            // Only the name is cut to one line with an ellipsis; the details line can wrap.
            Text(entry.name, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface)
            Text(
                details.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
