/*
 * Lists, previews and extracts zip archives and builds new ones through zip4j, running every
 * operation on the injected dispatcher and returning a Result instead of throwing. Entry names
 * pass through sanitizeEntryName before any use, and extraction also checks canonical destination
 * paths so that nothing is written outside the target directory. Both extraction methods share one
 * path: openZipForExtraction, then prepareTargetDir, then selectHeaders, then extractHeaders.
 * findExtractConflicts applies the same selection and path checks without writing anything, so its
 * result predicts which files the chosen conflict strategy will act on.
 */
package pro.jalvalin.resman.data.zip

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader
import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.FileEntry
import pro.jalvalin.resman.domain.model.FileOperationProgress
import pro.jalvalin.resman.domain.model.ZipPasswordRequiredException
import pro.jalvalin.resman.domain.repository.ZipRepository

/**
 * zip4j-backed [ZipRepository]. Wraps exceptions in Result for non-crashing usage.
 *
 * - [listEntries] — non-recursive listing like a folder
 * - [findExtractConflicts] — preflight before extraction
 * - [extractAll] / [extractEntries] — password-aware extraction with conflict strategy + progress
 * - [createArchive] — source files → zip
 */
class Zip4jRepository(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ZipRepository {

    override suspend fun listEntries(
        archivePath: String,
        innerPath: String,
    ): Result<List<FileEntry>> = withContext(ioDispatcher) {
        runCatching {
            val archive = File(archivePath)
            if (!archive.exists() || !archive.isFile) {
                throw IOException("Archive does not exist: $archivePath")
            }

            // Turns an inner path like "\docs\" into the prefix "docs/", and "" or "/" into an
            // empty prefix that means the archive root.
            val normalized = normalizeInnerPath(innerPath)
            val prefix = if (normalized.isEmpty()) "" else "$normalized/"

            val zipFile = ZipFile(archive)
            val immediateChildren = LinkedHashMap<String, FileEntry>()

            zipFile.fileHeaders.forEach { header ->
                currentCoroutineContext().ensureActive()
                // Unsafe names are skipped here. A directory header such as "docs/a/" sanitizes to
                // "docs/a", so it arrives as a direct child named "a".
                val entryPath = sanitizeEntryName(header.fileName) ?: return@forEach
                if (prefix.isNotEmpty() && !entryPath.startsWith(prefix)) return@forEach

                val remainder = entryPath.removePrefix(prefix)
                if (remainder.isEmpty()) return@forEach

                val slashIndex = remainder.indexOf('/')
                // Example: with prefix "docs/", the entry "docs/a/b.txt" leaves "a/b.txt", so only
                // folder "a" with path "docs/a" is listed, once, however many entries lie beneath
                // it.
                if (slashIndex >= 0) {
                    // Deeper nested entry — synthesize immediate branch child
                    val branchName = remainder.substring(0, slashIndex)
                    val branchPath = if (normalized.isEmpty()) branchName else "$normalized/$branchName"
                    // A synthesized folder never replaces a key that is already present, and it
                    // takes the timestamp of the first nested entry seen.
                    if (branchName.isNotEmpty() && branchName !in immediateChildren) {
                        immediateChildren[branchName] = FileEntry(
                            name = branchName,
                            path = branchPath,
                            isDirectory = true,
                            sizeBytes = 0L,
                            lastModifiedMillis = header.lastModifiedTimeEpoch,
                            extension = "",
                            isHidden = branchName.startsWith('.'),
                        )
                    }
                    return@forEach
                }

                // Direct file/folder under the requested inner path
                val isFolder = header.isDirectory
                val childPath = if (normalized.isEmpty()) remainder else "$normalized/$remainder"
                val size = if (isFolder) 0L else header.uncompressedSize.coerceAtLeast(0L)
                val extension = if (isFolder) "" else remainder.substringAfterLast('.', "").lowercase()

                // Plain assignment lets a real header replace a folder synthesized earlier under
                // the same name. The LinkedHashMap keeps first-insertion order for the result.
                immediateChildren[remainder] = FileEntry(
                    name = remainder,
                    path = childPath,
                    isDirectory = isFolder,
                    sizeBytes = size,
                    lastModifiedMillis = header.lastModifiedTimeEpoch,
                    extension = extension,
                    isHidden = remainder.startsWith('.'),
                )
            }

            immediateChildren.values.toList()
        }
    }

    override suspend fun findExtractConflicts(
        archivePath: String,
        entryPaths: List<String>?,
        targetDirectoryPath: String,
    ): Result<List<String>> = withContext(ioDispatcher) {
        runCatching {
            val archive = File(archivePath)
            if (!archive.exists() || !archive.isFile) {
                throw IOException("Archive does not exist: $archivePath")
            }

            val targetDir = File(targetDirectoryPath)
            // If the target directory is missing, nothing can collide, so the archive's headers
            // are not read.
            if (!targetDir.exists()) return@runCatching emptyList()

            val zipFile = ZipFile(archive)
            val headers = selectHeaders(zipFile, entryPaths)
            val targetCanonical = targetDir.canonicalPath

            headers
                .mapNotNull { header ->
                    currentCoroutineContext().ensureActive()
                    // Directory headers are never reported, because extractHeaders treats an
                    // existing directory as no conflict.
                    if (header.isDirectory) return@mapNotNull null
                    val entryPath = sanitizeEntryName(header.fileName) ?: return@mapNotNull null
                    val destination = File(targetDir, entryPath)
                    val destCanonical = destination.canonicalPath
                    // Entries whose canonical destination falls outside the target are dropped
                    // silently here, while extractHeaders throws on them. canonicalPath also
                    // resolves symlinks already present in the target.
                    if (destCanonical != targetCanonical && !destCanonical.startsWith(targetCanonical + File.separator)) {
                        return@mapNotNull null
                    }
                    if (destination.exists()) entryPath else null
                }
                .distinct()
        }
    }

    override suspend fun extractAll(
        archivePath: String,
        targetDirectoryPath: String,
        password: String?,
        conflictResolution: ConflictResolution,
        onProgress: (FileOperationProgress) -> Unit,
    ): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            val zipFile = openZipForExtraction(archivePath, password)
            val targetDir = prepareTargetDir(targetDirectoryPath)
            val headers = selectHeaders(zipFile, entryPaths = null)
            extractHeaders(zipFile, headers, targetDir, conflictResolution, onProgress)
        }.mapError()
    }

    override suspend fun extractEntries(
        archivePath: String,
        entryPaths: List<String>,
        targetDirectoryPath: String,
        password: String?,
        conflictResolution: ConflictResolution,
        onProgress: (FileOperationProgress) -> Unit,
    ): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            val zipFile = openZipForExtraction(archivePath, password)
            val targetDir = prepareTargetDir(targetDirectoryPath)
            val headers = selectHeaders(zipFile, entryPaths)
            extractHeaders(zipFile, headers, targetDir, conflictResolution, onProgress)
        }.mapError()
    }

    override suspend fun createArchive(
        sourcePaths: List<String>,
        targetZipPath: String,
        onProgress: (FileOperationProgress) -> Unit,
    ): Result<Unit> = withContext(ioDispatcher) {
        runCatching {
            require(sourcePaths.isNotEmpty()) { "No files selected for compression" }
            val target = File(targetZipPath)
            // Refuses to write into an existing archive rather than appending to it.
            if (target.exists()) {
                throw IOException("Archive already exists: ${target.name}")
            }
            target.parentFile?.mkdirs()

            val zipFile = ZipFile(target)
            try {
                sourcePaths.forEachIndexed { index, sourcePath ->
                    currentCoroutineContext().ensureActive()
                    val source = File(sourcePath)
                    if (!source.exists()) {
                        throw IOException("Source does not exist: $sourcePath")
                    }
                    // Progress is sent before each source is added, so processedItems counts the
                    // item being started: with 3 sources the values are 1, 2 and 3.
                    onProgress(
                        FileOperationProgress(
                            currentItemName = source.name,
                            processedItems = index + 1,
                            totalItems = sourcePaths.size,
                        ),
                    )
                    if (source.isDirectory) {
                        zipFile.addFolder(source)
                    } else {
                        zipFile.addFile(source)
                    }
                }
            } catch (error: Throwable) {
                // A failed or cancelled job leaves no partial archive behind.
                target.delete()
                // Rethrowing after the delete lets runCatching record the original failure,
                // including CancellationException from ensureActive.
                throw error
            }
        }
    }

    // region Helpers

    private fun openZipForExtraction(archivePath: String, password: String?): ZipFile {
        val archive = File(archivePath)
        if (!archive.exists() || !archive.isFile) {
            throw IOException("Archive does not exist: $archivePath")
        }
        val zipFile = ZipFile(archive)
        // The password is applied only to an encrypted archive and is ignored otherwise. An empty
        // string counts as missing.
        if (zipFile.isEncrypted) {
            if (password.isNullOrEmpty()) {
                throw ZipPasswordRequiredException("Password required for ${archive.name}")
            }
            zipFile.setPassword(password.toCharArray())
        }
        return zipFile
    }

    private fun prepareTargetDir(targetDirectoryPath: String): File {
        val targetDir = File(targetDirectoryPath)
        // A path that exists as a regular file passes this check and is rejected by the directory
        // check below.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw IOException("Cannot create target directory: $targetDirectoryPath")
        }
        if (!targetDir.isDirectory) {
            throw IOException("Target is not a directory: $targetDirectoryPath")
        }
        return targetDir
    }

    /**
     * Selects file headers to extract. If [entryPaths] is null → all safe entries.
     * Otherwise selects entries whose normalized path equals or is nested under any requested root.
     */
    private fun selectHeaders(
        zipFile: ZipFile,
        entryPaths: List<String>?,
    ): List<FileHeader> {
        if (entryPaths == null) {
            return zipFile.fileHeaders.filter { sanitizeEntryName(it.fileName) != null }
        }
        // Roots that normalize to empty are discarded, so a list of "" or "/" selects nothing
        // rather than everything.
        val normalizedRoots = entryPaths.map(::normalizeInnerPath).filter { it.isNotEmpty() }
        return zipFile.fileHeaders.filter { header ->
            val entryPath = sanitizeEntryName(header.fileName) ?: return@filter false
            // Requiring "$root/" keeps root "docs" from matching "docsX/file" while still matching
            // "docs" itself and all of "docs/...".
            normalizedRoots.any { root ->
                entryPath == root || entryPath.startsWith("$root/")
            }
        }
    }

    private suspend fun extractHeaders(
        zipFile: ZipFile,
        headers: List<FileHeader>,
        targetDir: File,
        conflictResolution: ConflictResolution,
        onProgress: (FileOperationProgress) -> Unit,
    ) {
        val targetCanonical = targetDir.canonicalPath
        headers.forEachIndexed { index, header ->
            currentCoroutineContext().ensureActive()
            // Headers from selectHeaders already pass sanitizeEntryName, so this throw only guards
            // other callers.
            val entryPath = sanitizeEntryName(header.fileName)
                ?: throw SecurityException("Invalid archive entry path: ${header.fileName}")
            val destination = File(targetDir, entryPath)
            val destCanonical = destination.canonicalPath
            // Any entry that would resolve outside the target aborts the whole extraction, leaving
            // the files already written in place.
            if (destCanonical != targetCanonical &&
                !destCanonical.startsWith(targetCanonical + File.separator)
            ) {
                throw SecurityException("Blocked Zip-Slip entry: ${header.fileName}")
            }

            // Progress is sent for every header, including directories and skipped conflicts,
            // before any bytes are written.
            onProgress(
                FileOperationProgress(
                    currentItemName = entryPath.substringAfterLast('/'),
                    processedItems = index + 1,
                    totalItems = headers.size,
                ),
            )

            // Directory headers are never treated as conflicts, so they always reach extractFile.
            val exists = !header.isDirectory && destination.exists()
            when {
                !exists -> zipFile.extractFile(header, targetDir.absolutePath)
                conflictResolution == ConflictResolution.SKIP -> Unit
                conflictResolution == ConflictResolution.KEEP_BOTH -> {
                    // zip4j's extractFile would write to the original path, so the entry's stream
                    // is copied by hand to the renamed file, after creating its parent folders.
                    val uniqueDestination = resolveUniqueDestination(destination)
                    uniqueDestination.parentFile?.mkdirs()
                    zipFile.getInputStream(header).use { input ->
                        uniqueDestination.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                else -> {
                    // OVERWRITE
                    zipFile.extractFile(header, targetDir.absolutePath)
                }
            }
        }
    }

    private fun resolveUniqueDestination(destination: File): File {
        // A destination without a parent is returned unchanged.
        val parent = destination.parentFile ?: return destination
        val name = destination.name
        val dotIndex = name.lastIndexOf('.')
        // A leading dot (hidden file) is part of the base name, not an extension
        val base: String
        val extension: String
        // Example: "report.pdf" becomes "report (1).pdf", "archive.tar.gz" becomes "archive.tar
        // (1).gz", and ".env" becomes ".env (1)".
        if (dotIndex > 0) {
            base = name.substring(0, dotIndex)
            extension = name.substring(dotIndex)
        } else {
            base = name
            extension = ""
        }
        var counter = 1
        // Counts up from 1 until a free name is found, so when "a (1).txt" exists the result is "a
        // (2).txt".
        while (true) {
            val candidate = File(parent, "$base ($counter)$extension")
            if (!candidate.exists()) return candidate
            counter++
        }
    }

    /**
     * recoverCatching turns each exception thrown inside this block into the new failure, so every
     * error stays a failure and only its type changes.
     */
    private fun <T> Result<T>.mapError(): Result<T> = recoverCatching { error ->
        when (error) {
            is ZipPasswordRequiredException -> throw error
            is ZipException -> {
                if (error.type == ZipException.Type.WRONG_PASSWORD) {
                    // A wrong password is reported in the same way as a missing one.
                    throw ZipPasswordRequiredException(error.message ?: "Wrong password")
                }
                throw error
            }
            else -> throw error
        }
    }

    private fun normalizeInnerPath(path: String): String {
        // Only leading and trailing slashes are trimmed, so inner "a//b" stays as it is.
        return path.replace('\\', '/').trim('/')
    }

    private fun sanitizeEntryName(rawName: String): String? {
        val normalized = rawName.replace('\\', '/').trim('/')
        if (normalized.isEmpty()) return null
        val segments = normalized.split('/')
        // Rejects empty, "." and ".." segments, so "a//b", "./x" and "a/../b" all yield null, as
        // does a name made only of slashes.
        if (segments.any { it.isEmpty() || it == "." || it == ".." }) return null
        return normalized
    }

    // endregion
}
