/*
 * Maps a list index to the content type the caller's function gives that file entry.
 */
package pro.jalvalin.resman.ui.browser

import pro.jalvalin.resman.domain.model.FileEntry

internal class FileListContentType(
    private val contentType: (FileEntry) -> Any?,
    private val items: List<FileEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
