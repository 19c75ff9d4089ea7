/*
 * Runs one paste of the clipboard paths into a target directory, copying or moving them through
 * the view model's file repository with the given conflict resolution. Progress reports from the
 * repository are written into the shared UI state as they arrive. On success, the clipboard and
 * progress are cleared and the target listing is reloaded. On failure, progress is cleared and an
 * error notice is set.
 */
package pro.jalvalin.resman.ui.browser

import kotlinx.coroutines.flow.update
import pro.jalvalin.resman.domain.model.ClipboardMode
import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.FileOperationProgress

internal class PasteExecutor(
    private val model: BrowserViewModel,
    private val clipboard: ClipboardState,
    private val targetPath: String,
    private val resolution: ConflictResolution,
) {
    suspend fun execute() {
        val result = when (clipboard.mode) {
            ClipboardMode.COPY ->
                model.fileRepository.copy(clipboard.paths, targetPath, resolution, ::updateProgress)
            ClipboardMode.MOVE ->
                model.fileRepository.move(clipboard.paths, targetPath, resolution, ::updateProgress)
        }
        result.fold(
            onSuccess = {
                model._uiState.update { it.copy(clipboard = null, operationProgress = null) }
                model.loadDirectory(targetPath)
            },
            onFailure = { e ->
                model._uiState.update {
                    // The clipboard is left as it was, and the notice uses the exception message,
                    // then the class name, then an empty string.
                    it.copy(
                        operationProgress = null,
                        operationNotice = OperationNotice.OperationFailed(e.message ?: e::class.simpleName ?: ""),
                    )
                }
            },
        )
    }

    /**
     * This is passed as the callback to copy and move, and each call replaces the previous
     * progress value.
     */
    private fun updateProgress(progress: FileOperationProgress) {
        model._uiState.update { it.copy(operationProgress = progress) }
    }
}
