/*
 * Binds one file entry to the long-press callback, giving a no-argument handler.
 */
package pro.jalvalin.resman.ui.browser

import pro.jalvalin.resman.domain.model.FileEntry

internal class FileEntryLongClick(
    private val onEntryLongClick: (FileEntry) -> Unit,
    private val entry: FileEntry,
) : () -> Unit {
    override fun invoke() = onEntryLongClick(entry)
}
