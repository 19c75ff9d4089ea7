package pro.jalvalin.resman

import android.app.AppOpsManager
import android.app.Application
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The host's part, done before MainActivity starts (outer rule of a RuleChain): the device gets
 * external storage, at [storageDir] when one is given (else Robolectric's temporary folder), and
 * all-files access is granted or refused as the system settings screen would. [prepare] makes a
 * test's own files in the storage root.
 */
class StorageHostRule(
    private val granted: Boolean = true,
    private val storageDir: File? = null,
    private val prepare: (File) -> Unit = {},
) : ExternalResource() {
    override fun before() {
        // Environment.isExternalStorageManager reads the first external dir; Robolectric starts with none.
        ShadowEnvironment.addExternalDir("emulated-0")
        storageDir?.let { ShadowEnvironment.setExternalStorageDirectory(it.absoluteFile.toPath()) }
        setAllFilesAccess(granted)
        prepare(Environment.getExternalStorageDirectory())
    }
}

fun setAllFilesAccess(granted: Boolean) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        "android:manage_external_storage",
        app.applicationInfo.uid,
        app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
    )
}
