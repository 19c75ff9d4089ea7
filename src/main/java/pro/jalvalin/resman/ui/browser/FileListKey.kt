/*
 * Maps a list index to the caller's key for the file entry at that index.
 */
package pro.jalvalin.resman.ui.browser

import pro.jalvalin.resman.domain.model.FileEntry

internal class FileListKey(
    private val key: (FileEntry) -> Any,
    private val items: List<FileEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
