/*
 * Drives a file browser screen. One MutableStateFlow of BrowserUiState holds everything the UI
 * renders, and onEvent routes each UI event to a private handler. Handlers that touch storage or
 * archives launch a coroutine in viewModelScope, call FileBrowserRepository or ZipRepository, and
 * fold the Result back into that state. Folder and archive listings share one loadJob and one
 * cached rawEntries list, so sort and hidden-file changes re-derive entries without listing again.
 * Extraction and paste are handed to ZipExtractor and PasteExecutor, which get this instance; a
 * later conflict choice comes back through resolveConflict.
 */
package pro.jalvalin.resman.ui.browser

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.jalvalin.resman.domain.model.ClipboardMode
import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.domain.model.FileOperationProgress
import pro.jalvalin.resman.domain.model.FileSorter
import pro.jalvalin.resman.domain.model.SortDirection
import pro.jalvalin.resman.domain.model.SortField
import pro.jalvalin.resman.domain.model.SortOrder
import pro.jalvalin.resman.domain.model.ZipLocation
import pro.jalvalin.resman.domain.model.ZipPasswordRequiredException
import pro.jalvalin.resman.domain.repository.FileBrowserRepository
import pro.jalvalin.resman.domain.repository.PreferencesRepository
import pro.jalvalin.resman.domain.repository.ZipRepository

/**
 * The repositories, _uiState and pendingZipExtract are internal rather than private. Code in the
 * same module that is handed this instance, such as ZipExtractor, PasteExecutor and
 * PreferencesCollector, can therefore read and change them. initialPermissionGranted seeds
 * hasStoragePermission and decides whether init lists the root at once.
 */
internal class BrowserViewModel(
    internal val fileRepository: FileBrowserRepository,
    internal val zipRepository: ZipRepository,
    private val preferencesRepository: PreferencesRepository,
    appVersion: String,
    initialPermissionGranted: Boolean = false
) : ViewModel() {

    /**
     * Normalized once, so every later comparison against it uses the same form, with no trailing
     * slash unless the root is "/" itself. For example, "/storage/emulated/0/" is stored as
     * "/storage/emulated/0".
     */
    private val rootPath = normalizePath(fileRepository.rootPath)
    /**
     * Starts at the root with no entries. Because current equals root and there is no archive, the
     * breadcrumbs hold only the root segment until a load replaces them.
     */
    internal val _uiState = MutableStateFlow(
        BrowserUiState(
            hasStoragePermission = initialPermissionGranted,
            rootPath = rootPath,
            currentPath = rootPath,
            breadcrumbs = buildBreadcrumbs(
                rootPath = rootPath,
                currentPath = rootPath,
                activeZip = null
            ),
            appVersion = appVersion
        )
    )
    /**
     * Read-only view for the UI. All writes go through _uiState.update, so each change is an
     * atomic read-modify-write.
     */
    val uiState: StateFlow<BrowserUiState> = _uiState.asStateFlow()

    /**
     * Set only after a directory listing succeeds; archive listings leave it alone.
     * handlePermissionChanged uses it to retry when permission is granted again after earlier
     * loads failed.
     */
    private var hasLoadedOnce = false
    /**
     * When non-null, resolveConflict resumes this extraction with the user's resolution instead of
     * pasting. DismissDialog and resolveConflict set it back to null.
     */
    internal var pendingZipExtract: PendingZipExtract? = null
    /**
     * Cancelled on every query change, search toggle and opened result, so only the newest search
     * can write searchResults.
     */
    private var searchJob: Job? = null
    // The listing under way; opening another location cancels it, so a late one can't overwrite.
    private var loadJob: Job? = null

    /**
     * Holds everything needed to rerun an extraction once a conflict is resolved. A null
     * entryPaths means the whole archive, which is how executeZipExtraction reads it.
     */
    internal data class PendingZipExtract(
        val archivePath: String,
        val targetDir: String,
        val entryPaths: List<String>?,
        val password: String?
    )

    /**
     * The unfiltered, unsorted listing of the current folder or archive level. Sort and
     * hidden-file toggles rebuild entries from it, and a failed load empties it.
     */
    private var rawEntries: List<FileEntry> = emptyList()

    /**
     * Collecting in viewModelScope ties the preferences subscription to this view model's
     * lifetime; it is launched before any directory load starts.
     */
    init {
        viewModelScope.launch {
            // Each emitted preferences value is handed to a PreferencesCollector built around this
            // view model.
            preferencesRepository.preferences.collect(PreferencesCollector(this@BrowserViewModel))
        }
        /**
         * Without permission nothing is listed; the first load then waits for a
         * PermissionStatusChanged event.
         */
        if (initialPermissionGranted) {
            loadDirectory(rootPath)
        }
    }

    /**
     * The single entry point for UI events. Simple flag or dialog changes update state in place,
     * and anything with side effects goes to a private handler.
     */
    fun onEvent(event: BrowserUiEvent) {
        when (event) {
            is BrowserUiEvent.PermissionStatusChanged ->
                handlePermissionChanged(event.granted)

            is BrowserUiEvent.OpenDirectory ->
                loadDirectory(normalizePath(event.path))

            is BrowserUiEvent.OpenZipArchive ->
                loadZipDirectory(event.archivePath, event.innerPath)

            BrowserUiEvent.NavigateUp ->
                navigateUp()

            BrowserUiEvent.Refresh ->
                refreshCurrent()

            is BrowserUiEvent.SelectSortField ->
                updateSortField(event.field)

            BrowserUiEvent.ToggleSortDirection ->
                toggleSortDirection()

            BrowserUiEvent.ToggleShowHidden ->
                toggleShowHidden()

            is BrowserUiEvent.ToggleSelection ->
                toggleSelection(event.path)

            BrowserUiEvent.SelectAll ->
                selectAll()

            // Clears only the selection; the listing and clipboard are untouched.
            BrowserUiEvent.ClearSelection ->
                _uiState.update { it.copy(selectedPaths = emptySet()) }

            BrowserUiEvent.OpenCreateFolderDialog ->
                _uiState.update {
                    it.copy(activeDialog = BrowserDialog.CreateFolder)
                }

            is BrowserUiEvent.CreateFolder ->
                createFolder(event.name)

            BrowserUiEvent.OpenRenameDialog ->
                openRenameDialog()

            is BrowserUiEvent.RenameSelected ->
                renameSelected(event.newName)

            BrowserUiEvent.OpenDeleteDialog ->
                openDeleteDialog()

            BrowserUiEvent.ConfirmDelete ->
                confirmDelete()

            is BrowserUiEvent.StageClipboard ->
                stageClipboard(event.mode)

            // Drops the staged copy or move; nothing on disk changes.
            BrowserUiEvent.ClearClipboard ->
                _uiState.update { it.copy(clipboard = null) }

            BrowserUiEvent.PasteClipboard ->
                initiatePaste()

            is BrowserUiEvent.ResolveConflict ->
                resolveConflict(event.resolution)

            BrowserUiEvent.OpenCreateZipDialog ->
                openCreateZipDialog()

            is BrowserUiEvent.CreateZip ->
                createZip(event.archiveName)

            BrowserUiEvent.ExtractZipAll ->
                extractFromActiveZip(entryPaths = null)

            BrowserUiEvent.ExtractZipSelected ->
                extractZipSelected()

            is BrowserUiEvent.StageExtractTo ->
                stageExtractTo(event.selectedOnly)

            BrowserUiEvent.ConfirmExtractTo ->
                confirmExtractTo()

            // Clears only the staged extraction; the user stays in whatever folder they browsed
            // to.
            BrowserUiEvent.CancelExtractTo ->
                _uiState.update { it.copy(pendingExtract = null) }

            is BrowserUiEvent.SubmitZipPassword ->
                submitZipPassword(event.password)

            // Dropping pendingZipExtract here means a later ResolveConflict goes to paste, not to
            // an abandoned extraction.
            BrowserUiEvent.DismissDialog -> {
                pendingZipExtract = null
                _uiState.update { it.copy(activeDialog = null) }
            }

            BrowserUiEvent.DismissNotice ->
                _uiState.update { it.copy(operationNotice = null) }

            BrowserUiEvent.ToggleSearch ->
                toggleSearch()

            is BrowserUiEvent.SearchQueryChanged ->
                handleSearchQuery(event.query)

            is BrowserUiEvent.OpenSearchResult ->
                openSearchResult(event.entry)

            BrowserUiEvent.OpenSettings ->
                _uiState.update { it.copy(isSettingsVisible = true) }

            BrowserUiEvent.CloseSettings ->
                _uiState.update { it.copy(isSettingsVisible = false) }

            is BrowserUiEvent.SelectTheme ->
                viewModelScope.launch {
                    // Only persisted through the repository; nothing in _uiState is changed here.
                    preferencesRepository.setThemeMode(event.mode)
                }

            is BrowserUiEvent.SelectLanguage ->
                viewModelScope.launch {
                    preferencesRepository.setLanguage(event.language)
                }
        }
    }

    /**
     * A reload happens only when permission is granted and either it was missing before or no
     * listing has succeeded yet. For example, had=true, loaded=false and granted=true reloads;
     * had=true, loaded=true does not. Revoking permission leaves the current entries in place.
     */
    private fun handlePermissionChanged(granted: Boolean) {
        // Read before the update below, so the comparison sees the previous value.
        val hadPermission = _uiState.value.hasStoragePermission

        _uiState.update {
            it.copy(hasStoragePermission = granted)
        }

        val shouldLoad = granted && (!hadPermission || !hasLoadedOnce)

        if (shouldLoad) {
            // Reloads the current path, falling back to the root if the path is empty.
            loadDirectory(_uiState.value.currentPath.ifEmpty { rootPath })
        }
    }

    /**
     * Lists the same location again: the same archive level when inside a zip, otherwise the
     * current folder.
     */
    private fun refreshCurrent() {
        val active = _uiState.value.activeZip
        if (active != null) {
            loadZipDirectory(active.archivePath, active.innerPath)
        } else {
            loadDirectory(_uiState.value.currentPath)
        }
    }

    private fun navigateUp() {
        val active = _uiState.value.activeZip
        // Inside an archive, an empty inner path means the top level, so Up leaves the archive. It
        // goes back to currentPath, which loadZipDirectory set to the folder holding the archive.
        if (active != null) {
            val inner = active.innerPath.trim('/')
            if (inner.isEmpty()) {
                loadDirectory(_uiState.value.currentPath)
            } else {
                // Drops one inner level: "a/b/c" becomes "a/b", and "a" becomes "", the archive's
                // top level.
                val parentInner = inner.substringBeforeLast('/', "")
                loadZipDirectory(active.archivePath, parentInner)
            }
            return
        }
        val current = _uiState.value.currentPath
        // Never goes above the root or out of a path that lies outside it.
        if (current == rootPath || !current.startsWith(rootPath)) return
        // Cuts at the last slash and clamps to the root. With root "/" and current "/a" the cut
        // gives "", which is shorter than "/", so the result is "/". With root
        // "/storage/emulated/0", ".../0/Download" gives "/storage/emulated/0".
        val parent = current.substringBeforeLast('/', rootPath)
        loadDirectory(if (parent.length < rootPath.length) rootPath else parent)
    }

    /**
     * The new path, breadcrumbs and loading flag are set before listing starts, so the UI shows
     * the target at once. Selection and activeZip are cleared because they belong to the old
     * location. The listing then runs in loadJob.
     */
    internal fun loadDirectory(targetPath: String) {
        val normalized = normalizePath(targetPath)

        _uiState.update {
            it.copy(
                currentPath = normalized,
                activeZip = null,
                breadcrumbs = buildBreadcrumbs(rootPath, normalized, null),
                isLoading = true,
                errorMessage = null,
                selectedPaths = emptySet()
            )
        }

        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // showHidden and sortOrder are read inside update from the latest state, so a toggle
            // made during the load still applies to the result.
            fileRepository.listDirectory(normalized).fold(
                onSuccess = { entries ->
                    hasLoadedOnce = true
                    rawEntries = entries
                    _uiState.update { state ->
                        state.copy(
                            entries = filterAndSort(
                                entries = entries,
                                showHidden = state.showHidden,
                                sortOrder = state.sortOrder
                            ),
                            isLoading = false,
                            errorMessage = null
                        )
                    }
                },
                onFailure = { error ->
                    rawEntries = emptyList()
                    _uiState.update { state ->
                        state.copy(
                            entries = emptyList(),
                            isLoading = false,
                            errorMessage = error.message ?: error::class.simpleName.orEmpty()
                        )
                    }
                }
            )
        }
    }

    /**
     * Opens one level of an archive. currentPath becomes the folder holding the archive, which is
     * where extraction goes, Up returns to, and the zip-only guards compare against.
     */
    private fun loadZipDirectory(archivePath: String, innerPath: String) {
        // Accepts either slash style and strips outer slashes: "\\docs\\img\\" becomes "docs/img",
        // and "/" becomes "".
        val normalizedInner = innerPath.replace('\\', '/').trim('/')
        // An archive with no slash falls back to the root. "/a.zip" cuts to "", which ifEmpty also
        // maps to the root.
        val parentDir = archivePath.substringBeforeLast('/', rootPath).ifEmpty { rootPath }
        val location = ZipLocation(archivePath, normalizedInner)

        _uiState.update {
            it.copy(
                currentPath = parentDir,
                activeZip = location,
                breadcrumbs = buildBreadcrumbs(rootPath, parentDir, location),
                isLoading = true,
                errorMessage = null,
                selectedPaths = emptySet()
            )
        }

        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Success does not set hasLoadedOnce; only folder listings count for the permission
            // retry.
            zipRepository.listEntries(archivePath, normalizedInner).fold(
                onSuccess = { entries ->
                    rawEntries = entries
                    _uiState.update { state ->
                        state.copy(
                            entries = filterAndSort(
                                entries = entries,
                                showHidden = state.showHidden,
                                sortOrder = state.sortOrder
                            ),
                            isLoading = false,
                            errorMessage = null
                        )
                    }
                },
                onFailure = { error ->
                    rawEntries = emptyList()
                    _uiState.update { state ->
                        state.copy(
                            entries = emptyList(),
                            isLoading = false,
                            errorMessage = error.message ?: error::class.simpleName.orEmpty()
                        )
                    }
                }
            )
        }
    }

    // region Zip

    private fun openCreateZipDialog() {
        // Needs a selection and is refused inside an archive.
        val selected = _uiState.value.selectedPaths
        if (selected.isEmpty() || _uiState.value.isInsideZip) return
        // Suggests a name only for a single item: "/x/photos.tar" gives "photos.zip". A
        // dot-leading name like ".nomedia" cuts to "", so it becomes "archive".
        val baseName = selected.first().substringAfterLast('/')
            .substringBeforeLast('.').ifEmpty { "archive" }
        val initial = if (selected.size == 1) "${baseName}.zip" else "archive.zip"
        _uiState.update { it.copy(activeDialog = BrowserDialog.CreateZip(initial)) }
    }

    private fun createZip(archiveName: String) {
        // Selection and folder are captured before state is cleared, so the reload after success
        // targets the folder the archive was written to.
        val entryPaths = _uiState.value.selectedPaths.toList()
        val currentPath = _uiState.value.currentPath
        if (entryPaths.isEmpty()) return

        val name = archiveName.trim()
        // A blank name returns before the dialog closes, so the dialog stays open.
        if (name.isEmpty()) return
        // Appends the extension unless present in any case: "Backup" gives "Backup.zip", and
        // "a.ZIP" is kept.
        val finalName = if (name.endsWith(".zip", ignoreCase = true)) name else "$name.zip"
        // Avoids a double slash when creating in "/".
        val targetPath = if (currentPath == "/") "/$finalName" else "$currentPath/$finalName"

        _uiState.update {
            it.copy(activeDialog = null, selectedPaths = emptySet())
        }

        viewModelScope.launch {
            // Every progress report replaces operationProgress. Both outcomes clear it, so the
            // progress indicator ends either way.
            zipRepository.createArchive(entryPaths, targetPath) { progress ->
                _uiState.update { it.copy(operationProgress = progress) }
            }.fold(
                onSuccess = {
                    _uiState.update { it.copy(operationProgress = null) }
                    loadDirectory(currentPath)
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            operationProgress = null,
                            operationNotice = OperationNotice.OperationFailed(
                                error.message ?: error::class.simpleName.orEmpty()
                            )
                        )
                    }
                }
            )
        }
    }

    private fun extractFromActiveZip(entryPaths: List<String>?) {
        // No-op outside an archive. Inside one, currentPath is the archive's folder, so "extract
        // here" writes next to the archive.
        val active = _uiState.value.activeZip ?: return
        extractZip(
            archivePath = active.archivePath,
            targetDir = _uiState.value.currentPath,
            entryPaths = entryPaths,
            password = null
        )
    }

    private fun extractZipSelected() {
        // Copied before the selection is cleared; these are the entry paths exactly as the archive
        // listing gave them.
        val selected = _uiState.value.selectedPaths.toList()
        if (selected.isEmpty()) return
        _uiState.update { it.copy(selectedPaths = emptySet()) }
        extractFromActiveZip(entryPaths = selected)
    }

    /**
     * Records what to extract, then leaves the archive so the user can browse to a destination.
     * The clipboard is cleared here, and stageClipboard clears pendingExtract, so a staged paste
     * and a staged extraction never coexist. With selectedOnly and nothing selected it does
     * nothing.
     */
    private fun stageExtractTo(selectedOnly: Boolean) {
        val active = _uiState.value.activeZip ?: return
        val entries = if (selectedOnly) {
            val selected = _uiState.value.selectedPaths.toList()
            if (selected.isEmpty()) return
            selected
        } else {
            null
        }
        val archiveName = active.archivePath.substringAfterLast('/')
        // The archive's own folder, where browsing for a destination starts.
        val anchorDir = _uiState.value.currentPath

        _uiState.update {
            it.copy(
                selectedPaths = emptySet(),
                clipboard = null,
                pendingExtract = PendingExtractState(
                    archivePath = active.archivePath,
                    archiveName = archiveName,
                    entryPaths = entries
                )
            )
        }
        loadDirectory(anchorDir)
    }

    /**
     * The destination is currentPath when the user confirms, not when staging began.
     * pendingExtract is cleared only on success, so a failed attempt stays staged and can be
     * confirmed again.
     */
    private fun confirmExtractTo() {
        val pending = _uiState.value.pendingExtract ?: return
        extractZip(
            archivePath = pending.archivePath,
            targetDir = _uiState.value.currentPath,
            entryPaths = pending.entryPaths,
            password = null
        )
    }

    private fun submitZipPassword(password: String) {
        // Acts only while the password dialog is shown. That dialog carries the archive, target
        // and entries recorded when the password was demanded.
        val pending = _uiState.value.activeDialog as? BrowserDialog.ZipPassword ?: return
        _uiState.update { it.copy(activeDialog = null) }
        extractZip(
            archivePath = pending.archivePath,
            targetDir = pending.targetDir,
            entryPaths = pending.entryPaths,
            password = password
        )
    }

    /**
     * Every call in this class leaves conflictResolution null. executeZipExtraction needs a
     * non-null one, which resolveConflict supplies from the user's choice.
     */
    private fun extractZip(
        archivePath: String,
        targetDir: String,
        entryPaths: List<String>?,
        password: String?,
        conflictResolution: ConflictResolution? = null
    ) {
        viewModelScope.launch {
            ZipExtractor(this@BrowserViewModel, archivePath, entryPaths, targetDir, password, conflictResolution).extract()
        }
    }

    /**
     * Suspends in the caller's coroutine. A null entryPaths extracts the whole archive; a list
     * extracts only those entries. Both report through the same progress callback.
     */
    internal suspend fun executeZipExtraction(
        archivePath: String,
        targetDir: String,
        entryPaths: List<String>?,
        password: String?,
        conflictResolution: ConflictResolution
    ) {
        val onProgress: (FileOperationProgress) -> Unit = { progress ->
            _uiState.update { it.copy(operationProgress = progress) }
        }
        val result = if (entryPaths == null) {
            zipRepository.extractAll(
                archivePath, targetDir, password, conflictResolution, onProgress
            )
        } else {
            zipRepository.extractEntries(
                archivePath, entryPaths, targetDir, password, conflictResolution, onProgress
            )
        }
        // Just the file name for the notice: "/sdcard/a/b.zip" gives "b.zip".
        val archiveName = archivePath.substringAfterLast('/')
        result.fold(
            onSuccess = {
                _uiState.update {
                    it.copy(
                        operationProgress = null,
                        pendingExtract = null,
                        operationNotice = OperationNotice.ZipExtracted(
                            archiveName = archiveName
                        )
                    )
                }
                if (!_uiState.value.isInsideZip && _uiState.value.currentPath == targetDir) {
                    // Reloads only if the user is outside an archive and still viewing the target
                    // folder. Otherwise the reload would pull them out of an archive or away from
                    // where they went.
                    loadDirectory(targetDir)
                }
            },
            onFailure = { error ->
                if (error is ZipPasswordRequiredException) {
                    // Reopens extraction as a password prompt with the same arguments, so
                    // submitZipPassword can retry it unchanged apart from the password.
                    _uiState.update {
                        it.copy(
                            operationProgress = null,
                            activeDialog = BrowserDialog.ZipPassword(
                                archivePath = archivePath,
                                targetDir = targetDir,
                                entryPaths = entryPaths
                            )
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            operationProgress = null,
                            operationNotice = OperationNotice.OperationFailed(
                                error.message ?: error::class.simpleName.orEmpty()
                            )
                        )
                    }
                }
            }
        )
    }

    // endregion

    private fun resolveConflict(resolution: ConflictResolution) {
        // A recorded zip extraction takes priority; only when none is pending does the choice
        // apply to paste. The field is nulled before launching, so a second ResolveConflict cannot
        // resume the same extraction.
        val pendingZip = pendingZipExtract
        if (pendingZip != null) {
            pendingZipExtract = null
            _uiState.update { it.copy(activeDialog = null) }
            viewModelScope.launch {
                executeZipExtraction(
                    archivePath = pendingZip.archivePath,
                    targetDir = pendingZip.targetDir,
                    entryPaths = pendingZip.entryPaths,
                    password = pendingZip.password,
                    conflictResolution = resolution
                )
            }
            return
        }
        executePaste(resolution)
    }

    /**
     * Adds the path if absent and removes it if present, inside update so no concurrent change is
     * lost.
     */
    private fun toggleSelection(path: String) {
        _uiState.update { s ->
            s.copy(
                selectedPaths = if (path in s.selectedPaths) {
                    s.selectedPaths - path
                } else {
                    s.selectedPaths + path
                }
            )
        }
    }

    /**
     * Replaces the selection with the visible entries only; hidden files filtered out of entries
     * are not selected.
     */
    private fun selectAll() {
        _uiState.update { s ->
            s.copy(
                selectedPaths = s.entries.map { it.path }.toSet()
            )
        }
    }

    /**
     * The folder is captured and the dialog closes before the repository answers. Success reloads
     * that captured folder; failure shows a notice.
     */
    private fun createFolder(name: String) {
        val parent = _uiState.value.currentPath

        _uiState.update {
            it.copy(activeDialog = null)
        }

        viewModelScope.launch {
            fileRepository.createDirectory(parent, name).fold(
                onSuccess = { loadDirectory(parent) },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            operationNotice = OperationNotice.OperationFailed(
                                error.message ?: error::class.simpleName.orEmpty()
                            )
                        )
                    }
                }
            )
        }
    }

    private fun openRenameDialog() {
        val state = _uiState.value
        // Rename needs exactly one selected path that is also among the visible entries; otherwise
        // nothing opens.
        val path = state.selectedPaths.singleOrNull() ?: return
        val entry = state.entries.firstOrNull { it.path == path } ?: return

        _uiState.update {
            it.copy(activeDialog = BrowserDialog.Rename(entry))
        }
    }

    private fun renameSelected(newName: String) {
        // The target comes from the entry stored in the dialog, not from the selection, which is
        // cleared right after.
        val dialog = _uiState.value.activeDialog as? BrowserDialog.Rename ?: return
        val parent = _uiState.value.currentPath

        _uiState.update {
            it.copy(activeDialog = null, selectedPaths = emptySet())
        }

        viewModelScope.launch {
            fileRepository.rename(dialog.entry.path, newName).fold(
                onSuccess = { loadDirectory(parent) },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            operationNotice = OperationNotice.OperationFailed(
                                error.message ?: error::class.simpleName.orEmpty()
                            )
                        )
                    }
                }
            )
        }
    }

    private fun openDeleteDialog() {
        // The paths are snapshotted into the dialog, so confirmDelete removes exactly what the
        // user confirmed.
        val paths = _uiState.value.selectedPaths.toList()
        if (paths.isEmpty()) return

        _uiState.update {
            it.copy(activeDialog = BrowserDialog.DeleteConfirm(paths))
        }
    }

    private fun confirmDelete() {
        // Acts only while the delete dialog is open; progress reports reach the UI, and the
        // captured folder is reloaded on success.
        val dialog = _uiState.value.activeDialog as? BrowserDialog.DeleteConfirm ?: return
        val parent = _uiState.value.currentPath

        _uiState.update {
            it.copy(activeDialog = null, selectedPaths = emptySet())
        }

        viewModelScope.launch {
            fileRepository.delete(dialog.paths) { progress ->
                _uiState.update { it.copy(operationProgress = progress) }
            }.fold(
                onSuccess = {
                    _uiState.update { it.copy(operationProgress = null) }
                    loadDirectory(parent)
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            operationProgress = null,
                            operationNotice = OperationNotice.OperationFailed(
                                error.message ?: error::class.simpleName.orEmpty()
                            )
                        )
                    }
                }
            )
        }
    }

    private fun stageClipboard(mode: ClipboardMode) {
        val paths = _uiState.value.selectedPaths.toList()
        // Copy or move is refused inside an archive and with an empty selection.
        if (paths.isEmpty() || _uiState.value.isInsideZip) return

        _uiState.update {
            it.copy(
                clipboard = ClipboardState(paths = paths, mode = mode),
                selectedPaths = emptySet(),
                pendingExtract = null
            )
        }
    }

    /**
     * Checks the current folder for name clashes first. With none, there is nothing to overwrite,
     * so OVERWRITE runs straight away. Otherwise a Conflict dialog opens, and the user's choice
     * returns through resolveConflict to executePaste.
     */
    private fun initiatePaste() {
        val clip = _uiState.value.clipboard ?: return
        val target = _uiState.value.currentPath

        viewModelScope.launch {
            fileRepository.findConflicts(clip.paths, target).fold(
                onSuccess = { conflicts ->
                    if (conflicts.isEmpty()) {
                        executePaste(ConflictResolution.OVERWRITE)
                    } else {
                        _uiState.update {
                            it.copy(activeDialog = BrowserDialog.Conflict(conflicts))
                        }
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            operationNotice = OperationNotice.OperationFailed(
                                error.message ?: error::class.simpleName.orEmpty()
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Rereads the clipboard and folder at this moment and returns if the clipboard was cleared
     * meanwhile. The closed dialog and this snapshot go to PasteExecutor.
     */
    private fun executePaste(resolution: ConflictResolution) {
        val clip = _uiState.value.clipboard ?: return
        val target = _uiState.value.currentPath

        _uiState.update { it.copy(activeDialog = null) }

        viewModelScope.launch {
            PasteExecutor(this@BrowserViewModel, clip, target, resolution).execute()
        }
    }

    /**
     * Both opening and closing reset the query and results, and any running search is cancelled.
     */
    private fun toggleSearch() {
        searchJob?.cancel()
        _uiState.update { s ->
            s.copy(
                isSearchActive = !s.isSearchActive,
                searchQuery = "",
                searchResults = emptyList(),
                isSearching = false
            )
        }
    }

    /**
     * The query is stored as typed; a blank or whitespace-only query clears results without
     * searching. Folder, hidden flag and sort order are captured per keystroke.
     */
    private fun handleSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        searchJob?.cancel()
        if (query.trim().isEmpty()) {
            _uiState.update { it.copy(searchResults = emptyList(), isSearching = false) }
            return
        }
        val root = _uiState.value.currentPath
        val showHidden = _uiState.value.showHidden
        val sortOrder = _uiState.value.sortOrder
        searchJob = viewModelScope.launch {
            // Debounce: each keystroke cancels searchJob, so only a query left unchanged for 200
            // ms reaches the repository.
            delay(200)
            _uiState.update { it.copy(isSearching = true) }
            fileRepository.search(root, query, showHidden).fold(
                onSuccess = { results ->
                    _uiState.update {
                        it.copy(
                            isSearching = false,
                            searchResults = FileSorter.sort(results, sortOrder)
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            isSearching = false,
                            operationNotice = OperationNotice.OperationFailed(
                                error.message ?: error::class.simpleName.orEmpty()
                            )
                        )
                    }
                }
            )
        }
    }

    /**
     * Closes the search before navigating. A zip file opens at its top level, a folder opens
     * itself, and any other file opens its parent: "/r/docs/a.txt" goes to "/r/docs", and a path
     * with no slash goes to the root.
     */
    private fun openSearchResult(entry: FileEntry) {
        searchJob?.cancel()
        _uiState.update {
            it.copy(
                isSearchActive = false, searchQuery = "",
                searchResults = emptyList(), isSearching = false
            )
        }
        if (!entry.isDirectory && entry.extension.equals("zip", ignoreCase = true)) {
            loadZipDirectory(entry.path, "")
        } else {
            val parent = if (entry.isDirectory) entry.path
            else entry.path.substringBeforeLast('/', rootPath)
            loadDirectory(parent)
        }
    }

    /**
     * Choosing the current field flips its direction; choosing another field starts it ascending.
     * For example, NAME ascending plus NAME gives NAME descending, and plus SIZE gives SIZE
     * ascending. searchResults are left as they were.
     */
    private fun updateSortField(field: SortField) {
        _uiState.update { state ->
            val newOrder = if (state.sortOrder.field == field) {
                state.sortOrder.copy(
                    direction = if (state.sortOrder.direction == SortDirection.ASCENDING) {
                        SortDirection.DESCENDING
                    } else {
                        SortDirection.ASCENDING
                    }
                )
            } else {
                state.sortOrder.copy(
                    field = field,
                    direction = SortDirection.ASCENDING
                )
            }
            state.copy(
                entries = filterAndSort(rawEntries, state.showHidden, newOrder),
                sortOrder = newOrder
            )
        }
    }

    /**
     * Flips only the direction and rebuilds entries from rawEntries, keeping the hidden-file
     * filter.
     */
    private fun toggleSortDirection() {
        _uiState.update { state ->
            val newOrder = state.sortOrder.copy(
                direction = if (state.sortOrder.direction == SortDirection.ASCENDING) {
                    SortDirection.DESCENDING
                } else {
                    SortDirection.ASCENDING
                }
            )
            state.copy(
                entries = filterAndSort(rawEntries, state.showHidden, newOrder),
                sortOrder = newOrder
            )
        }
    }

    /**
     * Rebuilds from rawEntries with the new flag, so hidden files reappear without listing again.
     */
    private fun toggleShowHidden() {
        _uiState.update { state ->
            val newShowHidden = !state.showHidden
            state.copy(
                entries = filterAndSort(rawEntries, newShowHidden, state.sortOrder),
                showHidden = newShowHidden
            )
        }
    }

    /**
     * The only place listings are filtered and ordered, so initial loads and later toggles produce
     * the same order.
     */
    private fun filterAndSort(
        entries: List<FileEntry>,
        showHidden: Boolean,
        sortOrder: SortOrder
    ): List<FileEntry> {
        val visible = if (showHidden) entries else entries.filterNot(FileEntry::isHidden)
        return FileSorter.sort(visible, sortOrder)
    }

    companion object {
        /**
         * Strips every trailing slash and maps the empty result to "/": "/a/b/" gives "/a/b", and
         * both "///" and "" give "/". Inner slashes are left as they are.
         */
        internal fun normalizePath(path: String): String =
            path.trimEnd('/').ifEmpty { "/" }

        /**
         * Always begins with the root segment. If the current path is under the root, one segment
         * per component follows, each holding the running path. For example, root
         * "/storage/emulated/0" and current ".../0/Music/Rock" give root, then "Music", then
         * "Rock" with ".../Music/Rock". A path outside the root gets only the root segment.
         */
        internal fun buildBreadcrumbs(
            rootPath: String,
            currentPath: String,
            activeZip: ZipLocation?
        ): List<BreadcrumbSegment> {
            val normalizedRoot = normalizePath(rootPath)
            val normalizedCurrent = normalizePath(currentPath)
            val breadcrumbs = mutableListOf(
                BreadcrumbSegment(
                    label = "",   // root segment carries an empty label
                    path = normalizedRoot,
                    isRoot = true
                )
            )

            if (
                normalizedCurrent.startsWith(normalizedRoot) &&
                normalizedCurrent != normalizedRoot
            ) {
                val relative = normalizedCurrent
                    .removePrefix(normalizedRoot)
                    .trimStart('/')

                var runningPath = normalizedRoot

                relative
                    .split('/')
                    .filter { it.isNotEmpty() }
                    .forEach { part ->
                        runningPath =
                            if (runningPath == "/") "/$part" else "$runningPath/$part"

                        breadcrumbs += BreadcrumbSegment(
                            label = part,
                            path = runningPath,
                            isRoot = false
                        )
                    }
            }

            if (activeZip != null) {
                // The archive segment has zipInnerPath "" for the top level. Each inner component
                // follows with its running inner path: inner "a/b" adds "a", then "a/b", all
                // pointing at the same archive.
                val zipName = activeZip.archivePath.substringAfterLast('/')
                breadcrumbs += BreadcrumbSegment(
                    label = zipName,
                    path = activeZip.archivePath,
                    isRoot = false,
                    zipInnerPath = ""
                )
                var inner = ""
                activeZip.innerPath.split('/').filter { it.isNotEmpty() }.forEach { part ->
                    inner = if (inner.isEmpty()) part else "$inner/$part"
                    breadcrumbs += BreadcrumbSegment(
                        label = part,
                        path = activeZip.archivePath,
                        isRoot = false,
                        zipInnerPath = inner
                    )
                }
            }

            return breadcrumbs
        }
    }

    /**
     * Builds this view model with the given dependencies. Any other requested class throws
     * IllegalArgumentException.
     */
    class Factory(
        private val fileRepository: FileBrowserRepository,
        private val zipRepository: ZipRepository,
        private val preferencesRepository: PreferencesRepository,
        private val appVersion: String,
        private val initialPermissionGranted: Boolean
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // This check is what makes the unchecked cast to T below hold.
            if (modelClass.isAssignableFrom(BrowserViewModel::class.java)) {
                return BrowserViewModel(
                    fileRepository = fileRepository,
                    zipRepository = zipRepository,
                    preferencesRepository = preferencesRepository,
                    appVersion = appVersion,
                    initialPermissionGranted = initialPermissionGranted
                ) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
