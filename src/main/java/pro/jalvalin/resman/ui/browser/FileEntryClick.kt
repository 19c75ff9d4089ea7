/*
 * Binds one file entry to the entry-click callback as a no-argument handler.
 */
package pro.jalvalin.resman.ui.browser

import pro.jalvalin.resman.domain.model.FileEntry

internal class FileEntryClick(
    private val onEntryClick: (FileEntry) -> Unit,
    private val entry: FileEntry,
) : () -> Unit {
    override fun invoke() = onEntryClick(entry)
}
