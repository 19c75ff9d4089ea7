/*
 * Starts extracting an archive into a target directory and checks for conflicts first when no
 * resolution has been given. If conflicts are found, the request is stored on the view model and a
 * conflict dialog is shown, so nothing is extracted yet. Otherwise, the extraction itself is
 * handed to the view model.
 */
package pro.jalvalin.resman.ui.browser

import kotlinx.coroutines.flow.update
import pro.jalvalin.resman.domain.model.ConflictResolution

internal class ZipExtractor(
    private val model: BrowserViewModel,
    private val archivePath: String,
    private val entryPaths: List<String>?,
    private val targetDir: String,
    private val password: String?,
    private val conflictResolution: ConflictResolution?,
) {
    suspend fun extract() {
        // Without a chosen resolution, look for conflicts first and let the user decide.
        if (conflictResolution == null) {
            // Because fold is inline, the return inside onFailure exits extract itself after the
            // error notice is posted.
            val conflicts = model.zipRepository.findExtractConflicts(archivePath, entryPaths, targetDir).fold(
                onSuccess = { it },
                onFailure = { e ->
                    model._uiState.update {
                        it.copy(
                            operationNotice = OperationNotice.OperationFailed(e.message ?: e::class.simpleName ?: ""),
                        )
                    }
                    return
                },
            )
            if (conflicts.isNotEmpty()) {
                // The stored request keeps everything except a resolution, so a later call can
                // supply one.
                model.pendingZipExtract = BrowserViewModel.PendingZipExtract(
                    archivePath = archivePath,
                    targetDir = targetDir,
                    entryPaths = entryPaths,
                    password = password,
                )
                model._uiState.update { it.copy(activeDialog = BrowserDialog.Conflict(conflicts)) }
                return
            }
        }

        // A null resolution reaches this point only when the check found no conflicts, and then
        // OVERWRITE is passed.
        val resolution = conflictResolution ?: ConflictResolution.OVERWRITE
        model.executeZipExtraction(archivePath, targetDir, entryPaths, password, resolution)
    }
}
