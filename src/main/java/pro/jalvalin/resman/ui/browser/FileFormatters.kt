/*
 * Turns byte counts and millisecond timestamps into short display strings, with sizes in
 * 1024-based units and dates in the default locale's short style.
 */
package pro.jalvalin.resman.ui.browser

import java.text.DateFormat
import java.util.Date
import java.util.Locale

object FileFormatters {
    fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        // For example, 1536 bytes gives "1.5 KB"; Locale.US keeps the decimal separator a dot.
        bytes < 1024 * 1024 -> "${"%.1f".format(Locale.US, bytes / 1024.0)} KB"
        bytes < 1024 * 1024 * 1024 -> "${"%.1f".format(Locale.US, bytes / (1024.0 * 1024.0))} MB"
        else -> "${"%.2f".format(Locale.US, bytes / (1024.0 * 1024.0 * 1024.0))} GB"
    }

    fun formatDate(millis: Long): String {
        // Zero or negative timestamps display as an empty string.
        if (millis <= 0L) return ""
        val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        return df.format(Date(millis))
    }
}
