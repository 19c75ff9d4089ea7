/*
 * Draws the file browser from one BrowserUiState and turns every tap into a BrowserUiEvent passed
 * to onEvent. The only state kept here is whether the sort menu is open. BrowserScreen stacks the
 * top bar, breadcrumbs and the optional selection, clipboard, extract, search and notice rows
 * above a list area that fills the remaining height, then adds the dialogs. BrowserContent decides
 * what that list area shows. BarButton and BarAction give every bar one button style, built from
 * the shared icon and text lambdas declared at the top.
 */
package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pro.jalvalin.resman.R
import pro.jalvalin.resman.domain.model.ClipboardMode
import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.domain.model.SortDirection
import pro.jalvalin.resman.domain.model.SortField
import pro.jalvalin.resman.ui.theme.LocalResmanVisualStyle

/**
 * Icons tinted onSurface are for the top bar and the search row, which sit on surface colours.
 */
val browserScreenUpIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_up),
        contentDescription = stringResource(R.string.action_up),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenExtractAllIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_unarchive),
        contentDescription = stringResource(R.string.action_extract_all),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenSearchIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_search),
        contentDescription = stringResource(R.string.action_search),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenNewFolderIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_create_folder),
        contentDescription = stringResource(R.string.action_new_folder),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenSortIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_sort),
        contentDescription = stringResource(R.string.action_sort),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenSettingsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_tune),
        contentDescription = stringResource(R.string.action_settings),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Icons tinted onPrimary are used in SelectionBar, whose Surface is the primary colour, so they
 * contrast with it.
 */
val browserScreenCancelIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = stringResource(R.string.action_cancel),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenSelectAllIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_select_all),
        contentDescription = stringResource(R.string.action_select_all),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenExtractSelectedIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_unarchive),
        contentDescription = stringResource(R.string.action_extract_selected),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenCopyIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_copy),
        contentDescription = stringResource(R.string.action_copy),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenMoveIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_move),
        contentDescription = stringResource(R.string.action_move),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenCompressZipIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_archive),
        contentDescription = stringResource(R.string.action_compress_zip),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenRenameIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_rename),
        contentDescription = stringResource(R.string.action_rename),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenDeleteIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_delete),
        contentDescription = stringResource(R.string.action_delete),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * The RowScope receiver lets this lambda be passed straight as the content of BarButton or
 * TextButton.
 */
val browserScreenCancelText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_cancel),
        maxLines = 1,
    )
}

val browserScreenExtractToText: @Composable () -> Unit = {
    Text(stringResource(R.string.action_extract_to))
}

val browserScreenSearchHintText: @Composable () -> Unit = {
    Text(
        stringResource(R.string.search_hint),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Used both in the search row and in the notice banner's close action.
 */
val browserScreenCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = stringResource(R.string.action_close),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenRefreshIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_refresh),
        contentDescription = stringResource(R.string.action_refresh),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Takes a RowScope receiver so it fits Button's content parameter directly.
 */
val browserScreenRetryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry))
}

/**
 * The browser: top bar, breadcrumbs, selection bar, clipboard and extract banners, search, notice
 * and the list, with the dialogs above them. Every action is sent to the ViewModel through onEvent.
 */
@Composable
fun BrowserScreen(
    state: BrowserUiState,
    onEvent: (BrowserUiEvent) -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps every bar and the list clear of system bars and display
        // cutouts.
        Column(modifier = Modifier.safeDrawingPadding()) {
            BrowserTopBar(state, onEvent)
            Breadcrumbs(state.breadcrumbs, onEvent)
            // The selection bar appears only while state reports selection mode, below the
            // breadcrumbs and above any banners.
            if (state.isSelectionMode) SelectionBar(state, onEvent)
            state.clipboard?.let { clipboard ->
                val text = if (clipboard.mode == ClipboardMode.COPY) R.string.clipboard_copy_banner else R.string.clipboard_move_banner
                Banner(stringResource(text, clipboard.paths.size), MaterialTheme.colorScheme.secondaryContainer) {
                    // Pasting is not offered while browsing inside a zip, but cancelling the
                    // clipboard always is.
                    if (!state.isInsideZip) {
                        BarButton(onClick = { onEvent(BrowserUiEvent.PasteClipboard) }) { Text(stringResource(R.string.action_paste_here)) }
                    }
                    BarButton(onClick = { onEvent(BrowserUiEvent.ClearClipboard) }, content = browserScreenCancelText)
                }
            }
            state.pendingExtract?.let { pending ->
                val text = if (pending.entryPaths == null) R.string.extract_all_banner else R.string.extract_selected_banner
                Banner(stringResource(text, pending.archiveName), MaterialTheme.colorScheme.secondaryContainer) {
                    BarButton(onClick = { onEvent(BrowserUiEvent.ConfirmExtractTo) }) { Text(stringResource(R.string.action_extract_here)) }
                    BarButton(onClick = { onEvent(BrowserUiEvent.CancelExtractTo) }, content = browserScreenCancelText)
                }
            }
            if (state.isSearchActive) {
                // The text field takes weight(1f), so it fills the row and leaves room only for
                // the close action, which sends ToggleSearch just as the top bar's search button
                // does.
                Row(modifier = Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = state.searchQuery,
                        onValueChange = { onEvent(BrowserUiEvent.SearchQueryChanged(it)) },
                        modifier = Modifier.weight(1f),
                        placeholder = browserScreenSearchHintText,
                        singleLine = true,
                    )
                    BarAction(browserScreenCloseIcon, R.string.action_close) { onEvent(BrowserUiEvent.ToggleSearch) }
                }
            }
            state.operationNotice?.let { notice ->
                val text = when (notice) {
                    is OperationNotice.ZipExtracted -> stringResource(R.string.zip_extracted_message, notice.archiveName)
                    is OperationNotice.OperationFailed -> stringResource(R.string.operation_failed_message, notice.detail)
                }
                // The banner colour comes from notice.isError, not from the notice type, so the
                // error colour follows that flag alone.
                val color = if (notice.isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer
                Banner(text, color) {
                    BarAction(browserScreenCloseIcon, R.string.action_close) { onEvent(BrowserUiEvent.DismissNotice) }
                }
            }
            // weight(1f) gives the list area whatever height is left after all the bars above it,
            // so the list scrolls inside that space and the bars stay fixed.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                BrowserContent(state, onEvent)
            }
        }
    }
    // The dialog host and settings dialog are drawn after the Surface, outside the Column, so they
    // do not take part in the column layout.
    BrowserDialogHost(state.activeDialog, state.operationProgress, onEvent)
    if (state.isSettingsVisible) SettingsDialog(state, onEvent)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BrowserTopBar(
    state: BrowserUiState,
    onEvent: (BrowserUiEvent) -> Unit,
) {
    // remember keeps the menu's open flag across recompositions, but it is not saved, so a
    // recreated activity starts with the menu closed.
    var isSortMenuOpen by remember { mutableStateOf(false) }
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = LocalResmanVisualStyle.current.elevation) {
        // FlowRow wraps the actions onto extra lines when they do not fit the width.
        FlowRow(modifier = Modifier.fillMaxWidth()) {
            if (state.canNavigateUp) BarAction(browserScreenUpIcon, R.string.action_up) { onEvent(BrowserUiEvent.NavigateUp) }
            BarAction(browserScreenSearchIcon, R.string.action_search) { onEvent(BrowserUiEvent.ToggleSearch) }
            // Creating folders is hidden inside a zip, while the extract actions further down
            // appear only there.
            if (!state.isInsideZip) {
                BarAction(browserScreenNewFolderIcon, R.string.action_new_folder) { onEvent(BrowserUiEvent.OpenCreateFolderDialog) }
            }
            // The Box holds the sort button and its DropdownMenu together, so the menu opens from
            // the button.
            Box {
                BarAction(browserScreenSortIcon, R.string.action_sort) { isSortMenuOpen = true }
                DropdownMenu(expanded = isSortMenuOpen, onDismissRequest = { isSortMenuOpen = false }) {
                    // Each field item shows a radio marked when it equals the current sort field;
                    // a click closes the menu first and then sends SelectSortField.
                    listOf(
                        SortField.NAME to R.string.sort_by_name,
                        SortField.SIZE to R.string.sort_by_size,
                        SortField.DATE to R.string.sort_by_date,
                        SortField.TYPE to R.string.sort_by_type,
                    ).forEach { (field, label) ->
                        DropdownMenuItem(
                            text = { Text(stringResource(label)) },
                            onClick = {
                                isSortMenuOpen = false
                                onEvent(BrowserUiEvent.SelectSortField(field))
                            },
                            leadingIcon = { RadioButton(selected = state.sortOrder.field == field, onClick = null) },
                        )
                    }
                    // The last item is labelled with the current direction, and a click sends
                    // ToggleSortDirection; choosing DATE leaves the direction as it was.
                    val direction = if (state.sortOrder.direction == SortDirection.ASCENDING) R.string.sort_ascending else R.string.sort_descending
                    DropdownMenuItem(
                        text = { Text(stringResource(direction)) },
                        onClick = {
                            isSortMenuOpen = false
                            onEvent(BrowserUiEvent.ToggleSortDirection)
                        },
                    )
                }
            }
            BarAction(browserScreenRefreshIcon, R.string.action_refresh) { onEvent(BrowserUiEvent.Refresh) }
            BarAction(browserScreenSettingsIcon, R.string.action_settings) { onEvent(BrowserUiEvent.OpenSettings) }
            if (state.isInsideZip) {
                BarAction(browserScreenExtractAllIcon, R.string.action_extract_all) { onEvent(BrowserUiEvent.ExtractZipAll) }
                BarButton(onClick = { onEvent(BrowserUiEvent.StageExtractTo(selectedOnly = false)) }) { browserScreenExtractToText() }
            }
        }
    }
    // The divider is drawn below the Surface, using the visual style's border width.
    HorizontalDivider(thickness = LocalResmanVisualStyle.current.borderWidth, color = MaterialTheme.colorScheme.outline)
}

@Composable
private fun Breadcrumbs(
    breadcrumbs: List<BreadcrumbSegment>,
    onEvent: (BrowserUiEvent) -> Unit,
) {
    // One BreadcrumbItem is built per composition and called for each index in the LazyRow below.
    val breadcrumbItem = BreadcrumbItem(
        items = breadcrumbs,
        segments = breadcrumbs,
        onSegmentClick = { segment ->
            val innerPath = segment.zipInnerPath
            onEvent(
                if (innerPath != null) BrowserUiEvent.OpenZipArchive(segment.path, innerPath) else BrowserUiEvent.OpenDirectory(segment.path),
            )
        },
        visualStyle = LocalResmanVisualStyle.current,
    )
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The key lambda returns the item's index, so breadcrumb keys are built from positions
        // rather than paths.
        items(
            count = breadcrumbs.size,
            key = BreadcrumbItemKey({ index, _ -> index }, breadcrumbs),
            contentType = BreadcrumbItemContentType(breadcrumbs),
            itemContent = { index -> breadcrumbItem(this, index) },
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SelectionBar(
    state: BrowserUiState,
    onEvent: (BrowserUiEvent) -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.primary) {
        // Selection actions wrap with FlowRow like the top bar; text and icons take onPrimary
        // through LocalContentColor, which BarButton reads.
        FlowRow(modifier = Modifier.fillMaxWidth().padding(start = 12.dp)) {
            Text(
                stringResource(R.string.selected_count, state.selectedPaths.size),
                modifier = Modifier.padding(vertical = 10.dp, horizontal = 4.dp),
            )
            BarAction(browserScreenCancelIcon, R.string.action_cancel) { onEvent(BrowserUiEvent.ClearSelection) }
            BarAction(browserScreenSelectAllIcon, R.string.action_select_all) { onEvent(BrowserUiEvent.SelectAll) }
            // Inside a zip only the two extract actions are offered; copy, move, compress, rename
            // and delete are for the real file system.
            if (state.isInsideZip) {
                BarAction(browserScreenExtractSelectedIcon, R.string.action_extract_selected) { onEvent(BrowserUiEvent.ExtractZipSelected) }
                BarButton(onClick = { onEvent(BrowserUiEvent.StageExtractTo(selectedOnly = true)) }) { browserScreenExtractToText() }
            } else {
                BarAction(browserScreenCopyIcon, R.string.action_copy) { onEvent(BrowserUiEvent.StageClipboard(ClipboardMode.COPY)) }
                BarAction(browserScreenMoveIcon, R.string.action_move) { onEvent(BrowserUiEvent.StageClipboard(ClipboardMode.MOVE)) }
                BarAction(browserScreenCompressZipIcon, R.string.action_compress_zip) { onEvent(BrowserUiEvent.OpenCreateZipDialog) }
                // Rename is offered only when exactly one path is selected; two or more hide it.
                if (state.selectedPaths.size == 1) {
                    BarAction(browserScreenRenameIcon, R.string.action_rename) { onEvent(BrowserUiEvent.OpenRenameDialog) }
                }
                BarAction(browserScreenDeleteIcon, R.string.action_delete) { onEvent(BrowserUiEvent.OpenDeleteDialog) }
            }
        }
    }
}

@Composable
private fun BrowserContent(
    state: BrowserUiState,
    onEvent: (BrowserUiEvent) -> Unit,
) {
    // The branches are checked in order: an active search hides loading, error and empty states,
    // and loading hides an error.
    when {
        state.isSearchActive ->
            if (state.searchQuery.isNotBlank() && !state.isSearching && state.searchResults.isEmpty()) {
                CenteredText(stringResource(R.string.search_empty))
            } else {
                // Search results have no selection: the selected set is empty, selection mode is
                // off and long clicks do nothing.
                FileList(state.searchResults, emptySet(), false, { onEvent(BrowserUiEvent.OpenSearchResult(it)) }, {})
            }

        state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

        state.errorMessage != null -> Column(modifier = Modifier.padding(24.dp)) {
            Text(stringResource(R.string.error_loading_directory), style = MaterialTheme.typography.titleMedium)
            Text(state.errorMessage, style = MaterialTheme.typography.bodyMedium)
            Button(onClick = { onEvent(BrowserUiEvent.Refresh) }, content = browserScreenRetryText)
        }

        // An empty listing gets its own message, chosen by whether a zip is open.
        state.entries.isEmpty() -> CenteredText(stringResource(if (state.isInsideZip) R.string.zip_empty else R.string.empty_folder))

        else -> FileList(
            entries = state.entries,
            selectedPaths = state.selectedPaths,
            isSelectionMode = state.isSelectionMode,
            onEntryClick = { entry ->
                val activeZip = state.activeZip
                when {
                    // In selection mode every click toggles selection. Otherwise a folder inside
                    // an open zip reopens the same archive at the entry's path, and any other
                    // folder opens as a directory. A file whose extension equals "zip" opens as an
                    // archive only when no zip is open. Every other file matches no branch, so the
                    // click does nothing.
                    state.isSelectionMode -> onEvent(BrowserUiEvent.ToggleSelection(entry.path))
                    entry.isDirectory && activeZip != null -> onEvent(BrowserUiEvent.OpenZipArchive(activeZip.archivePath, entry.path))
                    entry.isDirectory -> onEvent(BrowserUiEvent.OpenDirectory(entry.path))
                    activeZip == null && entry.extension == "zip" -> onEvent(BrowserUiEvent.OpenZipArchive(entry.path))
                }
            },
            onEntryLongClick = { onEvent(BrowserUiEvent.ToggleSelection(it.path)) },
        )
    }
}

@Composable
private fun FileList(
    entries: List<FileEntry>,
    selectedPaths: Set<String>,
    isSelectionMode: Boolean,
    onEntryClick: (FileEntry) -> Unit,
    onEntryLongClick: (FileEntry) -> Unit,
) {
    // The item renderer is built once for the current entries, selection and visual style, then
    // called by index for each row.
    val fileListItem = FileListItem(
        items = entries,
        selectedPaths = selectedPaths,
        isSelectionMode = isSelectionMode,
        onEntryClick = onEntryClick,
        onEntryLongClick = onEntryLongClick,
        visualStyle = LocalResmanVisualStyle.current,
    )
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Row keys are built from FileEntry::path, so paths are expected to be unique within
        // entries.
        items(
            count = entries.size,
            key = FileListKey(FileEntry::path, entries),
            contentType = FileListContentType(FileListNoContentType, entries),
            itemContent = { index -> fileListItem(this, index) },
        )
    }
}

@Composable
private fun CenteredText(text: String) {
    // The text is centred within the whole list area, inset by 24dp.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun Banner(
    text: String,
    color: Color,
    actions: @Composable RowScope.() -> Unit,
) {
    Surface(color = color) {
        Row(modifier = Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text takes weight(1f), so long messages wrap and the actions stay at the row's
            // end.
            Text(text, modifier = Modifier.weight(1f))
            actions()
        }
    }
}

/** A text button in the colour of the bar it sits on. */
@Composable
private fun BarButton(
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // LocalContentColor here is the one set by the Surface the button sits on, so the same button
    // suits both surface and primary bars.
    TextButton(
        onClick = onClick,
        colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current),
        content = content,
    )
}

/** An icon action that also shows its word, since the icon is only a placeholder. */
@Composable
private fun BarAction(
    icon: @Composable () -> Unit,
    label: Int,
    onClick: () -> Unit,
) {
    // The icon and its label share one button, so the whole pair responds to the click.
    BarButton(onClick = onClick) {
        icon()
        Text(stringResource(label), modifier = Modifier.padding(start = 4.dp), maxLines = 1)
    }
}
