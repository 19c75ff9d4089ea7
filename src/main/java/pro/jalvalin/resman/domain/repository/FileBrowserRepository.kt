/*
 * Declares the suspendable operations a file browser needs: listing, creating, renaming, deleting,
 * copying, moving and searching paths. Each call reports success or failure through a Result.
 * findConflicts takes the same source and target arguments as copy and move, so it can be run
 * first to choose the ConflictResolution passed to them.
 */
package pro.jalvalin.resman.domain.repository

import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.domain.model.FileOperationProgress

interface FileBrowserRepository {
    val rootPath: String

    suspend fun listDirectory(path: String): Result<List<FileEntry>>

    suspend fun createDirectory(
        parentPath: String,
        name: String,
    ): Result<FileEntry>

    suspend fun rename(
        path: String,
        newName: String,
    ): Result<FileEntry>

    /**
     * The batch operations take an optional progress callback that defaults to a no-op, so callers
     * may leave it out.
     */
    suspend fun delete(
        paths: List<String>,
        onProgress: (FileOperationProgress) -> Unit = {},
    ): Result<Unit>

    suspend fun copy(
        sourcePaths: List<String>,
        targetDirectoryPath: String,
        conflictResolution: ConflictResolution,
        onProgress: (FileOperationProgress) -> Unit = {},
    ): Result<Unit>

    suspend fun move(
        sourcePaths: List<String>,
        targetDirectoryPath: String,
        conflictResolution: ConflictResolution,
        onProgress: (FileOperationProgress) -> Unit = {},
    ): Result<Unit>

    suspend fun findConflicts(
        sourcePaths: List<String>,
        targetDirectoryPath: String,
    ): Result<List<String>>

    /**
     * Takes its own root, separate from the rootPath property, and a flag for whether hidden
     * entries are included.
     */
    suspend fun search(
        rootPath: String,
        query: String,
        includeHidden: Boolean,
    ): Result<List<FileEntry>>
}
