/*
 * Checks the all-files-access gate. With access refused by StorageHostRule, MainActivity shows the
 * permission screen and no files. The grant button starts the system settings intent, and once the
 * test grants access, the recheck button opens the browser at the storage root.
 */
package pro.jalvalin.resman

import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PermissionGateTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(StorageHostRule(granted = false, prepare = { File(it, "notes.txt").writeText("n") }))
        .around(compose)

    @Test
    fun browserOpensAtRootOnceAccessIsGranted() {
        compose.onNodeWithText(text(R.string.permission_title)).assertExists()
        compose.onNodeWithText(text(R.string.permission_description)).assertExists()
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
        compose.click(text(R.string.permission_grant_button))
        // Robolectric does not run the settings screen, so the test checks only the intent that
        // was started and then grants access itself.
        assertEquals(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(compose.activity).nextStartedActivity.action,
        )
        setAllFilesAccess(true)
        compose.click(text(R.string.permission_recheck_button))
        compose.awaitText("notes.txt")
        compose.onNodeWithText(text(R.string.storage_root_label)).assertExists()
    }
}
