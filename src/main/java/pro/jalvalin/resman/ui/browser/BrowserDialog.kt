package pro.jalvalin.resman.ui.browser

import pro.jalvalin.resman.domain.model.FileEntry

/**
 * Modal dialogs the browser screen can host.
 */
sealed interface BrowserDialog {
    data object CreateFolder : BrowserDialog

    /** Prompt for a new ZIP archive name, starting from [defaultName]. */
    data class CreateZip(val defaultName: String) : BrowserDialog

    /**
     * Renames one [entry] at a time.
     */
    data class Rename(val entry: FileEntry) : BrowserDialog

    /**
     * Shows every clashing name at once in [conflictingNames].
     */
    data class Conflict(val conflictingNames: List<String>) : BrowserDialog

    /**
     * Asks for confirmation before deleting everything in [paths], which may hold several entries.
     */
    data class DeleteConfirm(val paths: List<String>) : BrowserDialog

    /**
     * Password prompt for the archive at [archivePath], extracting into
     * [targetDir]; [entryPaths] may be null.
     */
    data class ZipPassword(
        val archivePath: String,
        val targetDir: String,
        val entryPaths: List<String>?,
    ) : BrowserDialog
}
