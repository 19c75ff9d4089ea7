/*
 * Declares suspendable ZIP operations: browsing the entries under a path inside an archive,
 * building an archive from a list of paths, and extracting either every entry or selected entries
 * into a directory. Each call reports its outcome through a Result.
 */
package pro.jalvalin.resman.domain.repository

import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.domain.model.FileOperationProgress

interface ZipRepository {
    suspend fun listEntries(
        archivePath: String,
        innerPath: String = "",
    ): Result<List<FileEntry>>

    suspend fun createArchive(
        sourcePaths: List<String>,
        targetZipPath: String,
        onProgress: (FileOperationProgress) -> Unit = {},
    ): Result<Unit>

    /**
     * The password is nullable and defaults to null, and conflicts default to OVERWRITE when the
     * caller passes no resolution.
     */
    suspend fun extractAll(
        archivePath: String,
        targetDirectoryPath: String,
        password: String? = null,
        conflictResolution: ConflictResolution = ConflictResolution.OVERWRITE,
        onProgress: (FileOperationProgress) -> Unit = {},
    ): Result<Unit>

    suspend fun extractEntries(
        archivePath: String,
        entryPaths: List<String>,
        targetDirectoryPath: String,
        password: String? = null,
        conflictResolution: ConflictResolution = ConflictResolution.OVERWRITE,
        onProgress: (FileOperationProgress) -> Unit = {},
    ): Result<Unit>

    /**
     * Takes the same archive, entry list and target as extractEntries, with the entry list
     * optional, so it can be run before extraction to pick a ConflictResolution.
     */
    suspend fun findExtractConflicts(
        archivePath: String,
        entryPaths: List<String>? = null,
        targetDirectoryPath: String,
    ): Result<List<String>>
}
