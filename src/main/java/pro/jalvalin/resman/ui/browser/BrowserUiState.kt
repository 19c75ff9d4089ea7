/*
 * Holds one immutable snapshot of the file browser screen: location, listing, selection,
 * clipboard, search, dialog, progress and settings, plus flags derived from those fields on each
 * read.
 */
package pro.jalvalin.resman.ui.browser

import pro.jalvalin.resman.domain.model.AppLanguage
import pro.jalvalin.resman.domain.model.AppThemeMode
import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.domain.model.FileOperationProgress
import pro.jalvalin.resman.domain.model.SortOrder
import pro.jalvalin.resman.domain.model.ZipLocation

/**
 * Every field has a default, so a no-argument instance describes a screen with no storage
 * permission, empty paths and nothing selected.
 */
data class BrowserUiState(
    val hasStoragePermission: Boolean = false,
    val rootPath: String = "",
    val currentPath: String = "",
    val activeZip: ZipLocation? = null,
    val breadcrumbs: List<BreadcrumbSegment> = emptyList(),
    val entries: List<FileEntry> = emptyList(),
    val sortOrder: SortOrder = SortOrder(),
    val showHidden: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val operationNotice: OperationNotice? = null,
    val selectedPaths: Set<String> = emptySet(),
    val clipboard: ClipboardState? = null,
    val pendingExtract: PendingExtractState? = null,
    val isSearchActive: Boolean = false,
    val searchQuery: String = "",
    val searchResults: List<FileEntry> = emptyList(),
    val isSearching: Boolean = false,
    val activeDialog: BrowserDialog? = null,
    val operationProgress: FileOperationProgress? = null,
    val themeMode: AppThemeMode = AppThemeMode.LIGHT,
    val language: AppLanguage = AppLanguage.ENGLISH,
    val appVersion: String = "",
    val isSettingsVisible: Boolean = false,
) {
    val isInsideZip: Boolean get() = activeZip != null
    /**
     * The && binds before ||, so inside a zip this is always true; otherwise, with rootPath
     * "/storage", a currentPath of "/storage" or "" gives false.
     */
    val canNavigateUp: Boolean get() = isInsideZip || currentPath.isNotEmpty() && currentPath != rootPath
    /**
     * No separate flag is stored, so emptying selectedPaths ends selection mode.
     */
    val isSelectionMode: Boolean get() = selectedPaths.isNotEmpty()
}
