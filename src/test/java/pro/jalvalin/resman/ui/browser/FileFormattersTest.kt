/*
 * Pins FileFormatters' size text at each unit boundary and the rule for when a date is left blank.
 */
package pro.jalvalin.resman.ui.browser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class FileFormattersTest {
    @Test
    fun sizeChangesUnitAtEachBoundary() {
        // Sizes below 1024 stay in whole bytes.
        assertEquals("1023 B", FileFormatters.formatSize(1023))
        assertEquals("1.0 KB", FileFormatters.formatSize(1024))
        // 1536 is 1.5 × 1024, shown with one decimal.
        assertEquals("1.5 KB", FileFormatters.formatSize(1536))
        assertEquals("1.0 MB", FileFormatters.formatSize(1024L * 1024))
        // The GB unit shows two decimals, unlike KB and MB.
        assertEquals("1.00 GB", FileFormatters.formatSize(1024L * 1024 * 1024))
    }

    @Test
    fun dateIsBlankOnlyWithoutATime() {
        // Zero and negative times give blank text.
        assertEquals("", FileFormatters.formatDate(0))
        assertEquals("", FileFormatters.formatDate(-1))
        // Any positive time gives some text. Its exact form is not checked.
        assertNotEquals("", FileFormatters.formatDate(1))
    }
}
