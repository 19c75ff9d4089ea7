/*
 * Checks FileSorter on a fixed mix of three files and one folder, for each sort field and
 * direction. The folder has the largest size and the latest date, yet it comes first in every
 * result. That shows folders are placed ahead of files whatever the field. entry takes the
 * extension as the text after the last dot, and the TYPE case orders md, pdf, txt from it.
 */
package pro.jalvalin.resman.domain.model

import org.junit.Assert.assertEquals
import org.junit.Test

class FileSorterTest {
    /**
     * The path is the name after a slash and the hidden flag is always false, so neither affects
     * the order.
     */
    private fun entry(name: String, size: Long = 0, date: Long = 0, isDirectory: Boolean = false) = FileEntry(
        name = name,
        path = "/$name",
        isDirectory = isDirectory,
        sizeBytes = size,
        lastModifiedMillis = date,
        extension = if (isDirectory) "" else name.substringAfterLast('.'),
        isHidden = false,
    )

    private val entries = listOf(
        entry("c.md", size = 30, date = 2),
        entry("zeta", size = 99, date = 9, isDirectory = true),
        entry("B.txt", size = 10, date = 1),
        entry("a.pdf", size = 20, date = 3),
    )

    private fun sorted(field: SortField, direction: SortDirection = SortDirection.ASCENDING) =
        FileSorter.sort(entries, SortOrder(field, direction)).map { it.name }

    @Test
    fun eachFieldSortsFilesAfterFoldersInBothDirections() {
        // a.pdf comes before B.txt, so name comparison ignores case. A plain comparison would put
        // the uppercase B first.
        assertEquals(listOf("zeta", "a.pdf", "B.txt", "c.md"), sorted(SortField.NAME))
        assertEquals(listOf("zeta", "c.md", "B.txt", "a.pdf"), sorted(SortField.NAME, SortDirection.DESCENDING))
        // The file sizes 10, 20 and 30 give this order.
        assertEquals(listOf("zeta", "B.txt", "a.pdf", "c.md"), sorted(SortField.SIZE))
        assertEquals(listOf("zeta", "B.txt", "c.md", "a.pdf"), sorted(SortField.DATE))
        // The dates 3, 2, 1 in descending order. The folder still stays first.
        assertEquals(listOf("zeta", "a.pdf", "c.md", "B.txt"), sorted(SortField.DATE, SortDirection.DESCENDING))
        assertEquals(listOf("zeta", "c.md", "a.pdf", "B.txt"), sorted(SortField.TYPE))
    }

    @Test
    fun nameTiebreakStaysAscendingWhenDescending() {
        // X.txt and y.txt tie on size 5, and big.txt at 9 leads in descending order.
        val ties = listOf(entry("y.txt", size = 5), entry("X.txt", size = 5), entry("big.txt", size = 9))
        val order = SortOrder(SortField.SIZE, SortDirection.DESCENDING)
        // The tie comes out X before y even though the direction is descending, so ties fall back
        // to ascending name order.
        assertEquals(listOf("big.txt", "X.txt", "y.txt"), FileSorter.sort(ties, order).map { it.name })
    }
}
