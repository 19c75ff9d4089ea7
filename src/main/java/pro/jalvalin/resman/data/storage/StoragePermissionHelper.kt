package pro.jalvalin.resman.data.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings

/**
 * Manages the `MANAGE_EXTERNAL_STORAGE` (All files access) permission flow.
 */
object StoragePermissionHelper {

    /**
     * Environment.isExternalStorageManager exists only from API 30, so callers must check the
     * release first.
     */
    fun hasAllFilesAccess(): Boolean = Environment.isExternalStorageManager()

    /**
     * Opens the system settings screen where the user grants/revokes
     * "All files access" for this app.
     *
     * Falls back to the generic all-files list if the package-scoped action
     * [Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION] cannot be started.
     */
    fun openAllFilesAccessSettings(context: Context) {
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // The package URI scopes the settings screen to this app.
            data = Uri.parse("package:${context.packageName}")
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
        }
    }
}
