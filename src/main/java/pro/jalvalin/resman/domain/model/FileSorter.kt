/*
 * Returns a new list ordered by a single comparator: directories before files, then the chosen
 * field in the chosen direction, then name ascending ignoring case as a tiebreak.
 */
package pro.jalvalin.resman.domain.model

/**
 * Sorter for [FileEntry] lists; ties are broken by case-insensitive name.
 */
object FileSorter {

    /** Directories always sort before files regardless of [order]'s direction. */
    fun sort(entries: List<FileEntry>, order: SortOrder): List<FileEntry> {
        val comparator = Comparator<FileEntry> { a, b ->
            if (a.isDirectory != b.isDirectory) return@Comparator if (a.isDirectory) -1 else 1
            val core = when (order.field) {
                SortField.NAME -> a.name.compareTo(b.name, ignoreCase = true)
                SortField.SIZE -> a.sizeBytes.compareTo(b.sizeBytes)
                SortField.DATE -> a.lastModifiedMillis.compareTo(b.lastModifiedMillis)
                SortField.TYPE -> a.extension.compareTo(b.extension, ignoreCase = true)
            }
            val directed = if (order.direction == SortDirection.ASCENDING) core else -core
            // The tiebreak is never negated, so under DESCENDING size two 10-byte files named "a"
            // and "B" still appear as "a" then "B".
            if (directed != 0) directed else a.name.compareTo(b.name, ignoreCase = true)
        }
        return entries.sortedWith(comparator)
    }
}
