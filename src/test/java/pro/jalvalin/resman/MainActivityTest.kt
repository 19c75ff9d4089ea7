/*
 * End-to-end Robolectric tests start MainActivity on a generated storage tree and drive it only
 * through visible texts: taps, long presses, dialogs and text fields. They then check both the
 * screen and the files on disk. The RuleChain runs StorageHostRule first, so storage exists,
 * access is granted and makeFiles has filled the root before the activity starts. Loading and file
 * work finish asynchronously, so steps wait with awaitText or awaitNoText rather than asserting at
 * once.
 */
package pro.jalvalin.resman

import android.app.LocaleManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.jalvalin.resman.data.preferences.SharedPreferencesRepository
import pro.jalvalin.resman.domain.model.AppThemeMode
import pro.jalvalin.resman.ui.browser.FileFormatters

/** One test for each job of the app, started as its users start it, on the files made below. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
class MainActivityTest {
    /**
     * makeFiles sets this from StorageHostRule before any test body runs, so file() can rely on
     * it.
     */
    private lateinit var root: File
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule runs before the compose rule, which is what puts the files in place before
     * MainActivity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StorageHostRule(prepare = ::makeFiles)).around(compose)

    private fun makeFiles(dir: File) {
        root = dir
        File(dir, "docs/sub").mkdirs()
        File(dir, "docs/a.txt").writeText("alpha")
        File(dir, "docs/todo").writeText("t")
        File(dir, "music").mkdir()
        File(dir, "notes.txt").writeText("hello!")
        File(dir, "big.txt").writeText("x".repeat(2048))
        File(dir, ".secret").writeText("s")
        writeZip(File(dir, "pack.zip"), "inner/b.txt" to "bee", "c.txt" to "sea")
        // empty.zip is expected later to open showing the empty-archive message.
        File(dir, "empty.zip").writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18))
        File(dir, "locked.txt").writeText("locked")
        ZipFile(File(dir, "locked.zip"), "secret".toCharArray()).addFile(
            File(dir, "locked.txt"),
            ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.AES },
        )
        // locked.txt only feeds the encrypted archive. Deleting it keeps the root at 7 visible
        // entries and lets the password test show that extraction recreates it.
        File(dir, "locked.txt").delete()
    }

    private fun file(path: String) = File(root, path)

    /**
     * Gives the top edge of the node with this text, used to compare list order.
     * fetchSemanticsNode needs exactly one match.
     */
    private fun top(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top

    /**
     * Waits for the row first because the list loads asynchronously.
     */
    private fun longPress(name: String) {
        compose.awaitText(name)
        compose.onNodeWithText(name).performTouchInput { longClick() }
    }

    /**
     * Matches the label only inside a dialog, since labels like Delete or Create may also sit on
     * the screen behind it.
     */
    private fun clickInDialog(id: Int) = compose.inDialog(text(id)).performClick()

    @Test
    fun browseShowsDetailsOpensFoldersAndReportsFailures() {
        compose.awaitText("notes.txt")
        // The root shows no Up action.
        compose.onNodeWithText(text(R.string.action_up)).assertDoesNotExist()
        val folderDetails = "${text(R.string.folder_label)} · ${text(R.string.folder_items_count, 3)}"
        compose.onNode(hasText("docs") and hasText(folderDetails)).assertExists()
        val notes = file("notes.txt")
        // notes.txt holds "hello!", which is 6 bytes.
        val fileDetails = "TXT · ${FileFormatters.formatSize(6)} · ${FileFormatters.formatDate(notes.lastModified())}"
        compose.onNode(hasText("notes.txt") and hasText(fileDetails)).assertExists()
        // Folders come before files, so music is above big.txt even though "b" sorts before "m".
        assertTrue(top("music") < top("big.txt"))

        compose.click("docs")
        compose.awaitText("a.txt")
        compose.onNode(hasText("todo") and hasText(text(R.string.file_type_fallback), substring = true)).assertExists()
        compose.click("sub")
        compose.awaitText(text(R.string.empty_folder))
        // Tapping the root label returns to the root from two levels down.
        compose.click(text(R.string.storage_root_label))
        compose.awaitText("notes.txt")
        compose.click("docs")
        compose.click(text(R.string.action_up))
        compose.awaitText("notes.txt")

        // A file made outside the app shows up only after Refresh.
        file("new.txt").writeText("n")
        compose.click(text(R.string.action_refresh))
        compose.awaitText("new.txt")
        // Deleting music behind the app makes opening it fail. After the folder is recreated,
        // Retry loads it as empty.
        file("music").delete()
        compose.click("music")
        compose.awaitText(text(R.string.error_loading_directory))
        file("music").mkdir()
        compose.click(text(R.string.retry))
        compose.awaitText(text(R.string.empty_folder))
    }

    private fun sortBy(id: Int) {
        compose.click(text(R.string.action_sort))
        compose.click(text(id))
    }

    @Test
    fun sortByFieldFlipsOnSecondChoiceAndByDirection() {
        compose.awaitText("notes.txt")
        // The default order is by name ascending, so big.txt comes before notes.txt.
        assertTrue(top("big.txt") < top("notes.txt"))
        // By size ascending, the 6-byte notes.txt comes before the 2048-byte big.txt.
        sortBy(R.string.sort_by_size)
        assertTrue(top("notes.txt") < top("big.txt"))
        // Choosing the same field again reverses the direction, while folders stay above files.
        sortBy(R.string.sort_by_size)
        assertTrue(top("big.txt") < top("notes.txt"))
        assertTrue(top("music") < top("big.txt"))
        // The explicit direction choice turns descending back into ascending.
        sortBy(R.string.sort_descending)
        assertTrue(top("notes.txt") < top("big.txt"))
    }

    /**
     * Show hidden files is a toggle in the settings dialog, so each call flips it and then closes
     * the dialog.
     */
    private fun toggleHiddenInSettings() {
        compose.click(text(R.string.action_settings))
        compose.click(text(R.string.show_hidden_files))
        clickInDialog(R.string.action_close)
    }

    @Test
    fun hiddenFilesShowOnlyWhenChosen() {
        compose.awaitText("notes.txt")
        compose.onNodeWithText(".secret").assertDoesNotExist()
        toggleHiddenInSettings()
        compose.awaitText(".secret")
        toggleHiddenInSettings()
        compose.awaitNoText(".secret")
    }

    /**
     * Replaces the whole query, then advances the main looper past the typing delay so the search
     * runs.
     */
    private fun search(query: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        // the search waits 200 ms for more typing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun searchFindsBelowCurrentFolderAndOpensResults() {
        compose.click(text(R.string.action_search))
        // Search looks in subfolders and ignores case: "A.T" typed at the root finds docs/a.txt.
        search("A.T")
        compose.awaitText("a.txt")
        search("zzz")
        compose.awaitText(text(R.string.search_empty))
        // A blank query shows neither results nor the no-match message.
        search(" ")
        compose.onNodeWithText(text(R.string.search_empty)).assertDoesNotExist()
        search("a.t")
        compose.click("a.txt")
        compose.awaitText("todo")
        compose.onNodeWithText(text(R.string.search_hint)).assertDoesNotExist()

        compose.click(text(R.string.storage_root_label))
        compose.click(text(R.string.action_search))
        // An archive result opens like a folder, and Up then goes back to the root.
        search("PACK")
        compose.click("pack.zip")
        compose.awaitText("c.txt")
        compose.click(text(R.string.action_up))
        compose.click(text(R.string.action_search))
        search("SU")
        compose.click("sub")
        compose.awaitText(text(R.string.empty_folder))
        // Closing search without picking a result stays in the folder where search was opened.
        compose.click(text(R.string.action_search))
        compose.click(text(R.string.action_close))
        compose.awaitText(text(R.string.empty_folder))
    }

    @Test
    fun selectWithLongPressTapSelectAllAndCancel() {
        longPress("notes.txt")
        // The long press enters selection mode. After that, tapping docs selects it instead of
        // opening it, so a.txt never appears.
        compose.awaitText(text(R.string.selected_count, 1))
        compose.click("docs")
        compose.awaitText(text(R.string.selected_count, 2))
        compose.onNodeWithText("a.txt").assertDoesNotExist()
        compose.click(text(R.string.action_select_all))
        // Select all takes the 7 visible root entries; the hidden .secret is not counted.
        compose.awaitText(text(R.string.selected_count, 7))
        compose.click(text(R.string.action_cancel))
        compose.awaitNoText(text(R.string.selected_count, 7))
    }

    /**
     * Create is pressed with an empty name and must then be disabled. The name is typed after that
     * and Create is pressed again.
     */
    private fun newFolder(name: String) {
        compose.click(text(R.string.action_new_folder))
        compose.onNodeWithText(text(R.string.dialog_new_folder_title)).assertExists()
        clickInDialog(R.string.action_create)
        compose.inDialog(text(R.string.action_create)).assertIsNotEnabled()
        compose.inDialog(text(R.string.field_name_hint)).performTextInput(name)
        clickInDialog(R.string.action_create)
    }

    @Test
    fun newFolderIsCreatedAndBadNamesFail() {
        newFolder("fresh")
        compose.awaitText("fresh")
        assertTrue(file("fresh").isDirectory)
        newFolder("a/b")
        // A slash in the name and a taken name each fail, and the repository's message is shown
        // inside the failure notice.
        compose.awaitText(text(R.string.operation_failed_message, "Invalid name: a/b"))
        newFolder("docs")
        compose.awaitText(text(R.string.operation_failed_message, "Already exists: docs"))
    }

    @Test
    fun renameOneSelectedEntry() {
        longPress("notes.txt")
        compose.click(text(R.string.action_rename))
        compose.onNodeWithText(text(R.string.dialog_rename_title)).assertExists()
        // The rename field starts with the current name, so the field is found by that text.
        compose.inDialog("notes.txt").performTextReplacement("memo.txt")
        clickInDialog(R.string.action_confirm)
        compose.awaitText("memo.txt")
        assertFalse(file("notes.txt").exists())
        assertEquals("hello!", file("memo.txt").readText())
    }

    @Test
    fun deleteAfterConfirmation() {
        longPress("notes.txt")
        compose.click("docs")
        compose.click(text(R.string.action_delete))
        // The confirmation states the number of entries, here 2, and a folder is deleted together
        // with its contents.
        compose.onNodeWithText(text(R.string.dialog_delete_message, 2)).assertExists()
        clickInDialog(R.string.action_delete)
        compose.awaitNoText("docs")
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
        assertFalse(file("notes.txt").exists() || file("docs").exists())
    }

    /**
     * Runs a copy or move from the root: select the entry, choose the action, open the target and
     * paste.
     */
    private fun stage(name: String, action: Int, target: String) {
        compose.click(text(R.string.storage_root_label))
        longPress(name)
        compose.click(text(action))
        compose.click(target)
        compose.click(text(R.string.action_paste_here))
    }

    @Test
    fun copyAndMoveWithConflictsAndIntoItself() {
        longPress("notes.txt")
        compose.click(text(R.string.action_copy))
        // Copy puts the selection on a clipboard banner. Pasting in docs clears it and leaves the
        // original in place.
        compose.awaitText(text(R.string.clipboard_copy_banner, 1))
        compose.click("docs")
        compose.click(text(R.string.action_paste_here))
        compose.awaitText("notes.txt")
        compose.awaitNoText(text(R.string.clipboard_copy_banner, 1))
        assertTrue(file("notes.txt").exists() && file("docs/notes.txt").exists())

        stage("notes.txt", R.string.action_copy, "docs")
        // A second copy into docs clashes with the first, and Keep both names the new one "notes
        // (1).txt".
        compose.click(text(R.string.conflict_keep_both))
        compose.awaitText("notes (1).txt")

        // Moving into music raises no conflict, and the source is gone afterwards.
        stage("big.txt", R.string.action_move, "music")
        compose.awaitText("big.txt")
        assertFalse(file("big.txt").exists())
        assertTrue(file("music/big.txt").exists())

        stage("docs", R.string.action_copy, "docs")
        // Copying docs into itself fails with a notice. The clipboard banner goes away only on
        // Cancel.
        compose.awaitText(text(R.string.operation_failed_message, "Cannot copy or move folder into itself: docs"))
        compose.click(text(R.string.action_cancel))
        compose.awaitNoText(text(R.string.clipboard_copy_banner, 1))
    }

    @Test
    fun compressSelectionToZip() {
        longPress("notes.txt")
        compose.click("big.txt")
        compose.click(text(R.string.action_compress_zip))
        // With two entries selected the suggested name is archive.zip. After Cancel, tapping
        // big.txt deselects it, and notes.txt alone suggests notes.zip.
        compose.inDialog("archive.zip").assertExists()
        clickInDialog(R.string.action_cancel)
        compose.click("big.txt")
        compose.click(text(R.string.action_compress_zip))
        compose.onNodeWithText(text(R.string.dialog_create_zip_title)).assertExists()
        compose.inDialog("notes.zip").assertExists()
        clickInDialog(R.string.action_create)
        compose.awaitText("notes.zip")
        // The archive holds only the one selected file, at its top level.
        assertEquals(listOf("notes.txt"), ZipFile(file("notes.zip")).fileHeaders.map { it.fileName })
    }

    @Test
    fun archiveOpensLikeAFolder() {
        compose.click("pack.zip")
        compose.awaitText("c.txt")
        compose.click("inner")
        compose.awaitText("b.txt")
        // pack.zip and inner stay on screen while inside the archive, and New folder is not
        // offered there.
        compose.onNodeWithText("pack.zip").assertExists()
        compose.onNodeWithText("inner").assertExists()
        compose.onNodeWithText(text(R.string.action_new_folder)).assertDoesNotExist()
        compose.click(text(R.string.action_up))
        compose.awaitText("c.txt")
        // The first Up leaves inner and the second leaves the archive.
        compose.click(text(R.string.action_up))
        compose.awaitText("notes.txt")
        compose.click("empty.zip")
        compose.awaitText(text(R.string.zip_empty))
    }

    private fun enterPassword(password: String) {
        // Waiting for the dialog on each call also proves it returns after a wrong password.
        compose.awaitText(text(R.string.dialog_zip_password_title))
        compose.inDialog(text(R.string.field_password_hint)).performTextReplacement(password)
        clickInDialog(R.string.action_confirm)
    }

    @Test
    fun extractHereToAnotherFolderWithConflictsAndPassword() {
        compose.click("pack.zip")
        // Extract all inside pack.zip writes into the folder that holds the archive, which here is
        // the root.
        compose.click(text(R.string.action_extract_all))
        compose.awaitText(text(R.string.zip_extracted_message, "pack.zip"))
        assertEquals("bee", file("inner/b.txt").readText())
        // An older c.txt makes the second extraction ask about the conflict. Overwrite restores
        // the archive's content, and the test waits on the file because no text changes on screen.
        file("c.txt").writeText("old")
        compose.click(text(R.string.action_extract_all))
        compose.click(text(R.string.conflict_overwrite))
        compose.waitUntil(5_000) { file("c.txt").readText() == "sea" }

        // Extracting one selected entry meets the same conflict, and Keep both writes "c (1).txt"
        // beside it.
        longPress("c.txt")
        compose.click(text(R.string.action_extract_selected))
        compose.click(text(R.string.conflict_keep_both))
        compose.waitUntil(5_000) { file("c (1).txt").exists() }

        // Extract to shows a banner while a destination is chosen. Extract here in music writes
        // the archive's tree there.
        compose.click(text(R.string.action_extract_to))
        compose.awaitText(text(R.string.extract_all_banner, "pack.zip"))
        compose.click("music")
        compose.click(text(R.string.action_extract_here))
        compose.awaitText("c.txt")
        assertTrue(file("music/inner/b.txt").exists())

        compose.click(text(R.string.storage_root_label))
        compose.click("locked.zip")
        compose.click(text(R.string.action_extract_all))
        // A wrong password brings the dialog back, and the right one extracts.
        enterPassword("wrong")
        enterPassword("secret")
        compose.awaitText(text(R.string.zip_extracted_message, "locked.zip"))
        assertEquals("locked", file("locked.txt").readText())
    }

    @Test
    fun failureNoticeShowsDetailAndIsDismissed() {
        longPress("notes.txt")
        compose.click(text(R.string.action_compress_zip))
        // Naming the new archive after the existing pack.zip fails. The notice carries the
        // repository message, and Close removes it.
        compose.inDialog("notes.zip").performTextReplacement("pack.zip")
        clickInDialog(R.string.action_create)
        val notice = text(R.string.operation_failed_message, "Archive already exists: pack.zip")
        compose.awaitText(notice)
        compose.click(text(R.string.action_close))
        compose.awaitNoText(notice)
    }

    @Test
    fun settingsApplyThemeAndLanguage() {
        compose.click(text(R.string.action_settings))
        listOf(
            R.string.theme_light, R.string.theme_eink, R.string.language_english, R.string.language_russian,
        ).forEach { compose.onNodeWithText(text(it)).assertExists() }
        compose.onNodeWithText(text(R.string.version_label, "1.4.0")).assertExists()
        val window = compose.activity.window
        // The light theme asks for light status bars. Dark clears that and the choice is saved to
        // preferences.
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        compose.click(text(R.string.theme_dark))
        compose.waitForIdle()
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(AppThemeMode.DARK, runBlocking { SharedPreferencesRepository(context).preferences.first().themeMode })

        // Keeps the label text read before the language switch, so it can be compared after
        // recreation.
        val english = text(R.string.action_settings)
        compose.click(text(R.string.language_ukrainian))
        compose.waitForIdle()
        val localeManager = compose.activity.getSystemService(LocaleManager::class.java)
        // Choosing Ukrainian sets the app locales through LocaleManager and also saves the tag.
        assertEquals("uk", localeManager?.applicationLocales?.toLanguageTags())
        assertEquals("uk", SharedPreferencesRepository.readSavedLanguage(context)?.tag)
        // Sets the uk resource qualifier and recreates the activity so resources resolve in
        // Ukrainian. The settings label must then differ from the one saved before.
        RuntimeEnvironment.setQualifiers("+uk")
        compose.activityRule.scenario.recreate()
        assertNotEquals(english, text(R.string.action_settings))
        compose.awaitText(text(R.string.action_settings))
        // The settings dialog is open again after recreation, and Close hides it along with the
        // version label.
        clickInDialog(R.string.action_close)
        compose.awaitNoText(text(R.string.version_label, "1.4.0"))
    }
}
