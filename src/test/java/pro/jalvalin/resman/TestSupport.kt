/*
 * Shared helpers for the screen tests: a ZIP writer, lookup of app strings, and Compose waits,
 * clicks and dialog matching. Each wait polls for up to 5 seconds, and click waits for its text
 * first, so a list that is still loading can be clicked once it shows.
 */
package pro.jalvalin.resman

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes a ZIP whose entries are given as name to content; a name ending in "/" is a folder. */
fun writeZip(file: File, vararg entries: Pair<String, String>) {
    ZipOutputStream(file.outputStream()).use { out ->
        entries.forEach { (name, content) ->
            out.putNextEntry(ZipEntry(name))
            // Content is written as UTF-8 bytes, so a folder entry should be given empty content.
            out.write(content.toByteArray())
            out.closeEntry()
        }
    }
}

/** The app's own string, in the current locale. */
fun text(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

fun ComposeTestRule.awaitText(text: String) {
    waitUntil(5_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.awaitNoText(text: String) {
    waitUntil(5_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
}

fun ComposeTestRule.click(text: String) {
    awaitText(text)
    // onNodeWithText needs exactly one match, so a text shown twice makes the click fail even
    // after the wait.
    onNodeWithText(text).performClick()
}

/**
 * Restricts a text match to nodes inside a dialog, which keeps a label shared with the screen
 * behind it from being ambiguous.
 */
fun ComposeTestRule.inDialog(text: String): SemanticsNodeInteraction = onNode(hasText(text) and hasAnyAncestor(isDialog()))
