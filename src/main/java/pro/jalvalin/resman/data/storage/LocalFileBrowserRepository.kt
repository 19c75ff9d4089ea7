/*
 * Lists, creates, renames, deletes, copies, moves and searches entries on the local filesystem,
 * and wraps each outcome in a Result instead of throwing. Every public method switches to the I/O
 * dispatcher and runs its body inside runCatching. Each method checks its paths first, then does
 * the work, and turns a false return from a java.io.File call into an IOException. Copy and move
 * share one transfer loop, which runs validateNotIntoSelf and then resolveDestination for each
 * item. Every returned entry is built by toFileEntry.
 */
package pro.jalvalin.resman.data.storage

import android.os.Environment
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.domain.model.FileOperationProgress
import pro.jalvalin.resman.domain.repository.FileBrowserRepository

/**
 * Local-filesystem implementation of the browser and file management
 * operations. All I/O runs on [ioDispatcher]. Long-running batch operations
 * report per-item progress through FileOperationProgress and respect
 * coroutine cancellation between items.
 */
class LocalFileBrowserRepository(
    private val rootPathProvider: () -> String = {
        Environment.getExternalStorageDirectory().absolutePath
    },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : FileBrowserRepository {

    // The provider is called on every read, so the value is never cached.
    override val rootPath: String
        get() = rootPathProvider()

    // Returns the children in the order listFiles gives them, with no sorting. A missing path and
    // a path that is a regular file both give the same IOException failure.
    override suspend fun listDirectory(path: String): Result<List<FileEntry>> =
        withContext(ioDispatcher) {
            runCatching {
                val dir = File(path)
                if (!dir.exists() || !dir.isDirectory) {
                    throw IOException("Directory does not exist: $path")
                }
                // listFiles returns null when the directory cannot be read, for example when
                // permission is denied. That case is reported as a SecurityException failure, not
                // an empty list.
                val children = dir.listFiles()
                    ?: throw SecurityException("Cannot read directory: $path")
                children.map { file -> file.toFileEntry() }
            }
        }

    override suspend fun createDirectory(parentPath: String, name: String): Result<FileEntry> =
        withContext(ioDispatcher) {
            runCatching {
                // The name is checked before the disk is touched, so an invalid name fails with
                // IllegalArgumentException even when the parent is missing.
                val safeName = validateEntryName(name)
                val parent = File(parentPath)
                if (!parent.exists() || !parent.isDirectory) {
                    throw IOException("Parent directory does not exist: $parentPath")
                }
                val created = File(parent, safeName)
                // mkdir also returns false when the entry exists, so this check separates the
                // "already exists" case from other failures.
                if (created.exists()) throw IOException("Already exists: $safeName")
                if (!created.mkdir()) throw IOException("Failed to create folder: $safeName")
                created.toFileEntry()
            }
        }

    override suspend fun rename(path: String, newName: String): Result<FileEntry> =
        withContext(ioDispatcher) {
            runCatching {
                val safeName = validateEntryName(newName)
                val source = File(path)
                if (!source.exists()) throw IOException("Item does not exist: $path")
                val parent = source.parentFile ?: throw IOException("No parent directory: $path")
                val target = File(parent, safeName)
                // Renaming to the current name is a no-op. Without this check the exists test
                // below would reject it. On case-insensitive storage a case-only rename finds the
                // item itself, so only another file counts as taken.
                if (target.absolutePath == source.absolutePath) {
                    // name unchanged; treat as success
                    source.toFileEntry()
                } else {
                    if (target.exists() && !Files.isSameFile(source.toPath(), target.toPath())) {
                        throw IOException("Already exists: $safeName")
                    }
                    // renameTo reports failure through its return value, not an exception. On
                    // success the entry is read from the new path.
                    if (!source.renameTo(target)) {
                        throw IOException("Failed to rename ${source.name} to $safeName")
                    }
                    target.toFileEntry()
                }
            }
        }

    // Reports progress before each item, with a position from 1 to total. Paths that do not exist
    // are counted and skipped. The first failed deletion stops the loop, and items already deleted
    // stay deleted.
    override suspend fun delete(
        paths: List<String>,
        onProgress: (FileOperationProgress) -> Unit,
    ): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            val total = paths.size
            paths.forEachIndexed { index, rawPath ->
                currentCoroutineContext().ensureActive()
                val target = File(rawPath)
                onProgress(FileOperationProgress(target.name, index + 1, total))
                if (!target.exists()) return@forEachIndexed
                // deleteRecursively can remove part of a folder before it returns false.
                if (!target.deleteRecursively()) {
                    throw IOException("Failed to delete ${target.name}")
                }
            }
        }
    }

    // Returns the conflicting names, not full paths, and does not check that the sources exist. A
    // source that already sits in the target does not count: /a/x.txt checked against /a resolves
    // to the same path.
    override suspend fun findConflicts(
        sourcePaths: List<String>,
        targetDirectoryPath: String,
    ): Result<List<String>> = withContext(ioDispatcher) {
        runCatching {
            val target = File(targetDirectoryPath)
            if (!target.exists() || !target.isDirectory) {
                throw IOException("Target directory does not exist: $targetDirectoryPath")
            }
            val conflicts = mutableListOf<String>()
            for (raw in sourcePaths) {
                val source = File(raw)
                val destination = File(target, source.name)
                if (destination.exists() && destination.absolutePath != source.absolutePath) {
                    conflicts.add(source.name)
                }
            }
            conflicts
        }
    }

    // Copy leaves the sources in place.
    override suspend fun copy(
        sourcePaths: List<String>,
        targetDirectoryPath: String,
        conflictResolution: ConflictResolution,
        onProgress: (FileOperationProgress) -> Unit,
    ): Result<Unit> = transfer(
        sourcePaths = sourcePaths,
        targetDirectoryPath = targetDirectoryPath,
        conflictResolution = conflictResolution,
        deleteSource = false,
        onProgress = onProgress,
    )

    // Move works like copy but removes each source after it is transferred.
    override suspend fun move(
        sourcePaths: List<String>,
        targetDirectoryPath: String,
        conflictResolution: ConflictResolution,
        onProgress: (FileOperationProgress) -> Unit,
    ): Result<Unit> = transfer(
        sourcePaths = sourcePaths,
        targetDirectoryPath = targetDirectoryPath,
        conflictResolution = conflictResolution,
        deleteSource = true,
        onProgress = onProgress,
    )

    // A query that is blank after trimming returns an empty list before the root is checked. The
    // walk is depth-first, so a matching folder appears before its matching descendants. Matching
    // is a case-insensitive substring test on the name only, and the root itself is never tested.
    override suspend fun search(
        rootPath: String,
        query: String,
        includeHidden: Boolean,
    ): Result<List<FileEntry>> = withContext(ioDispatcher) {
        runCatching {
            val normalizedQuery = query.trim()
            if (normalizedQuery.isEmpty()) return@runCatching emptyList<FileEntry>()
            val rootDir = File(rootPath)
            if (!rootDir.exists() || !rootDir.isDirectory) {
                throw IOException("Directory does not exist: $rootPath")
            }
            val results = mutableListOf<FileEntry>()
            suspend fun walk(dir: File) {
                currentCoroutineContext().ensureActive()
                // Folders that cannot be listed are skipped silently instead of failing the
                // search.
                val children = dir.listFiles() ?: return
                for (child in children) {
                    currentCoroutineContext().ensureActive()
                    val hidden = child.isHidden || child.name.startsWith('.')
                    // Skipping a hidden folder also skips everything below it, because the
                    // recursion below is never reached.
                    if (!includeHidden && hidden) continue
                    if (child.name.contains(normalizedQuery, ignoreCase = true)) {
                        results.add(child.toFileEntry())
                    }
                    // A folder is descended into whether or not its own name matched.
                    if (child.isDirectory) walk(child)
                }
            }
            walk(rootDir)
            results
        }
    }

    // Processes the sources in order and stops at the first failure. Items handled before that
    // point stay copied or moved.
    private suspend fun transfer(
        sourcePaths: List<String>,
        targetDirectoryPath: String,
        conflictResolution: ConflictResolution,
        deleteSource: Boolean,
        onProgress: (FileOperationProgress) -> Unit,
    ): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            val targetDir = File(targetDirectoryPath)
            if (!targetDir.exists() || !targetDir.isDirectory) {
                throw IOException("Target directory does not exist: $targetDirectoryPath")
            }
            val total = sourcePaths.size
            sourcePaths.forEachIndexed { index, rawPath ->
                currentCoroutineContext().ensureActive()
                val source = File(rawPath)
                // Unlike delete, a missing source fails the whole operation, and it does so before
                // progress is reported for that item.
                if (!source.exists()) throw IOException("Source does not exist: $rawPath")
                onProgress(FileOperationProgress(source.name, index + 1, total))

                validateNotIntoSelf(source, targetDir)

                // Returns null only for SKIP when the name is already taken.
                val destination = resolveDestination(
                    source = source,
                    targetDir = targetDir,
                    resolution = conflictResolution,
                ) ?: return@forEachIndexed // skip

                // This happens with OVERWRITE when the source already lives in the target folder.
                // The item is then left untouched.
                if (destination.absolutePath == source.absolutePath) return@forEachIndexed
                // A rename is tried first for move. When it fails, for example across storage
                // volumes, the code falls back to copying and then deleting.
                if (deleteSource && source.renameTo(destination)) {
                    return@forEachIndexed // rename succeeded, nothing to copy
                }
                // Plain copy, or move fallback: copy recursively, then (for move) delete the source.
                val copied = source.copyRecursively(
                    target = destination,
                    overwrite = true,
                )
                if (!copied) throw IOException("Failed to copy ${source.name}")
                if (deleteSource && !source.deleteRecursively()) {
                    throw IOException("Failed to remove original ${source.name}")
                }
            }
        }
    }

    // Canonical paths resolve symlinks and ".." segments before the comparison. The separator
    // suffix stops /s/docs from matching /s/docs2. Example: moving /s/docs into /s/docs/sub is
    // refused, but moving it into /s/docs2 is allowed. Files skip this check.
    private fun validateNotIntoSelf(source: File, targetDir: File) {
        if (!source.isDirectory) return
        val sourcePrefix = source.canonicalPath
        val targetPrefix = targetDir.canonicalPath
        if (targetPrefix == sourcePrefix || targetPrefix.startsWith(sourcePrefix + File.separator)) {
            throw IOException("Cannot copy or move folder into itself: ${source.name}")
        }
    }

    /**
     * Returns the destination file for [source] inside [targetDir], or null when the
     * conflict should be skipped. Applies the chosen resolution rule.
     */
    private fun resolveDestination(
        source: File,
        targetDir: File,
        resolution: ConflictResolution,
    ): File? {
        val initial = File(targetDir, source.name)
        // A free name is used as-is, whatever resolution was chosen.
        if (!initial.exists()) return initial
        return when (resolution) {
            ConflictResolution.SKIP -> null
            ConflictResolution.OVERWRITE -> {
                // When the source already sits in targetDir, the existing "conflict" is the source
                // itself. Skipping the delete here keeps the original from being destroyed, and
                // the equality check in transfer then skips the item. A folder that holds the
                // source is refused, as deleting it would delete the source too.
                if (source.canonicalPath.startsWith(initial.canonicalPath + File.separator)) {
                    throw IOException("Cannot overwrite a folder that holds ${source.name}")
                }
                if (initial.absolutePath != source.absolutePath &&
                    !initial.deleteRecursively()
                ) {
                    throw IOException("Failed to overwrite ${initial.name}")
                }
                initial
            }
            // Example: report.pdf becomes "report (1).pdf" when that name is free.
            ConflictResolution.KEEP_BOTH -> uniqueChild(targetDir, source)
        }
    }

    /**
     * Builds a non-colliding child name: `name (1).ext`, `name (2).ext`, ...
     */
    private fun uniqueChild(targetDir: File, source: File): File {
        // Folders keep their full name. A folder named "photos" becomes "photos (1)".
        val base = if (source.isDirectory) source.name else source.nameWithoutExtension
        // A file with no extension gets no dot. For example, "README" becomes "README (1)".
        val ext = if (source.isDirectory || source.extension.isEmpty()) "" else ".${source.extension}"
        var counter = 1
        // The loop runs until it finds a free name, trying counters 1, 2, 3 and so on.
        while (true) {
            val candidate = File(targetDir, "$base ($counter)$ext")
            if (!candidate.exists()) return candidate
            counter++
        }
    }

    /** Trims the name and rejects empty names, "." and "..", and names with path separators. */
    private fun validateEntryName(name: String): String {
        // Example: "  notes  " is stored as "notes". The error message shows the input as it was
        // passed in.
        val trimmed = name.trim()
        if (trimmed.isEmpty() || trimmed == "." || trimmed == ".." ||
            trimmed.contains('/') || trimmed.contains('\\')
        ) {
            // This is thrown as IllegalArgumentException, so callers receive it as the Result
            // failure, not as an IOException.
            throw IllegalArgumentException("Invalid name: $name")
        }
        return trimmed
    }

    private fun File.toFileEntry(): FileEntry {
        // isDirectory is read once, so the size, extension and childCount branches all use the
        // same answer.
        val isDir = isDirectory
        return FileEntry(
            name = name,
            path = absolutePath,
            isDirectory = isDir,
            sizeBytes = if (isDir) 0L else length(),
            lastModifiedMillis = lastModified(),
            extension = if (isDir) "" else extension.lowercase(),
            isHidden = isHidden || name.startsWith('.'),
            childCount = if (isDir) list()?.size else null,
        )
    }
}
