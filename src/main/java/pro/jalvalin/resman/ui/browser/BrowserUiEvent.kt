/*
 * Defines the closed set of user actions the file-browser screen can emit. Each action is either a
 * singleton with no data or a small value class holding the path, name, query or choice it needs.
 * Because the interface is sealed, a `when` over it can be checked for exhaustiveness, so adding a
 * case makes every such `when` cover it.
 */
package pro.jalvalin.resman.ui.browser

import pro.jalvalin.resman.domain.model.AppLanguage
import pro.jalvalin.resman.domain.model.AppThemeMode
import pro.jalvalin.resman.domain.model.ClipboardMode
import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.domain.model.SortField

sealed interface BrowserUiEvent {
    /**
     * Data classes compare by their properties, so two events with equal payloads are equal. Data
     * objects are single instances whose `toString` prints their name.
     */
    data class OpenDirectory(val path: String) : BrowserUiEvent
    data object NavigateUp : BrowserUiEvent
    data object Refresh : BrowserUiEvent
    data object ToggleSearch : BrowserUiEvent
    data class SearchQueryChanged(val query: String) : BrowserUiEvent
    data class ToggleSelection(val path: String) : BrowserUiEvent
    data object SelectAll : BrowserUiEvent
    data object ClearSelection : BrowserUiEvent
    data object ClearClipboard : BrowserUiEvent
    data class StageClipboard(val mode: ClipboardMode) : BrowserUiEvent
    data object OpenCreateFolderDialog : BrowserUiEvent
    data class CreateFolder(val name: String) : BrowserUiEvent
    data object OpenRenameDialog : BrowserUiEvent
    data class RenameSelected(val newName: String) : BrowserUiEvent
    data object OpenCreateZipDialog : BrowserUiEvent
    data class CreateZip(val archiveName: String) : BrowserUiEvent
    /**
     * Only archivePath is required, because innerPath has a default and can be left out.
     */
    data class OpenZipArchive(
        val archivePath: String,
        val innerPath: String = "",
    ) : BrowserUiEvent
    data class SubmitZipPassword(val password: String) : BrowserUiEvent
    data object ExtractZipAll : BrowserUiEvent
    data object ExtractZipSelected : BrowserUiEvent
    /**
     * ConfirmExtractTo and CancelExtractTo carry no data, so selectedOnly can only be read from
     * this staged event.
     */
    data class StageExtractTo(val selectedOnly: Boolean) : BrowserUiEvent
    data object ConfirmExtractTo : BrowserUiEvent
    data object CancelExtractTo : BrowserUiEvent
    data object PasteClipboard : BrowserUiEvent
    /**
     * Holds the single ConflictResolution value chosen by the user.
     */
    data class ResolveConflict(val resolution: ConflictResolution) : BrowserUiEvent
    data object OpenDeleteDialog : BrowserUiEvent
    data object ConfirmDelete : BrowserUiEvent
    data class OpenSearchResult(val entry: FileEntry) : BrowserUiEvent
    data class PermissionStatusChanged(val granted: Boolean) : BrowserUiEvent
    data object DismissNotice : BrowserUiEvent
    data object DismissDialog : BrowserUiEvent
    data class SelectSortField(val field: SortField) : BrowserUiEvent
    data object ToggleSortDirection : BrowserUiEvent
    data object ToggleShowHidden : BrowserUiEvent
    data object OpenSettings : BrowserUiEvent
    data object CloseSettings : BrowserUiEvent
    data class SelectTheme(val mode: AppThemeMode) : BrowserUiEvent
    data class SelectLanguage(val language: AppLanguage) : BrowserUiEvent
}
