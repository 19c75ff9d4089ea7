/*
 * Hosts a file browser. It lazily builds the preferences, local file and zip repositories and
 * hands them to a BrowserViewModel through its factory. It then renders either the browser or a
 * permission screen, depending on the view model's state. The app language has two routes: from
 * Android 13 it goes through the system LocaleManager, while older versions store it in shared
 * preferences, apply it in attachBaseContext and recreate the activity. Each resume re-checks
 * all-files access and reports it to the view model as an event.
 */
package pro.jalvalin.resman

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pro.jalvalin.resman.data.preferences.SharedPreferencesRepository
import pro.jalvalin.resman.data.storage.LocalFileBrowserRepository
import pro.jalvalin.resman.data.storage.StoragePermissionHelper
import pro.jalvalin.resman.data.zip.Zip4jRepository
import pro.jalvalin.resman.domain.model.AppLanguage
import pro.jalvalin.resman.domain.model.AppThemeMode
import pro.jalvalin.resman.ui.browser.BrowserScreen
import pro.jalvalin.resman.ui.browser.BrowserUiEvent
import pro.jalvalin.resman.ui.browser.BrowserViewModel
import pro.jalvalin.resman.ui.browser.PermissionScreen
import pro.jalvalin.resman.ui.theme.ResmanTheme
import java.util.Locale

class MainActivity : ComponentActivity() {
    private val preferencesRepository by lazy {
        // On Android 13+ only the first tag of the app's locale list is kept, so "en-US,de"
        // becomes "en-US". A missing LocaleManager or an empty list gives "", and older versions
        // always give "".
        val androidAppLanguageTag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getSystemService(LocaleManager::class.java)
                ?.applicationLocales
                ?.toLanguageTags()
                .orEmpty()
                .substringBefore(',')
        } else {
            ""
        }
        // A blank tag falls back to the device default locale's language code.
        val initialLanguage = if (androidAppLanguageTag.isNotBlank()) {
            AppLanguage.fromTag(androidAppLanguageTag)
        } else {
            AppLanguage.fromTag(Locale.getDefault().language)
        }
        SharedPreferencesRepository(
            context = applicationContext,
            defaultLanguage = initialLanguage,
        )
    }
    private val fileRepository by lazy { LocalFileBrowserRepository() }
    private val zipRepository by lazy { Zip4jRepository() }
    /**
     * The factory runs only when the activity's store holds no view model yet. After a
     * configuration change, the permission flag is therefore not read here again; resume events
     * keep it current.
     */
    private val viewModel: BrowserViewModel by viewModels {
        BrowserViewModel.Factory(
            fileRepository = fileRepository,
            zipRepository = zipRepository,
            preferencesRepository = preferencesRepository,
            appVersion = BuildConfig.VERSION_NAME,
            initialPermissionGranted = StoragePermissionHelper.hasAllFilesAccess(),
        )
    }

    // Before Android 13 the app language is applied manually from the saved preference.
    override fun attachBaseContext(newBase: Context) {
        // From Android 13 the system applies app locales itself, so null skips the manual
        // override.
        val savedLanguage = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            SharedPreferencesRepository.readSavedLanguage(newBase)
        } else {
            null
        }

        if (savedLanguage == null) {
            super.attachBaseContext(newBase)
        } else {
            val locale = Locale.forLanguageTag(savedLanguage.tag)
            // Setting the process default as well keeps later Locale.getDefault() calls, such as
            // the fallback in preferencesRepository, in line with the saved language.
            Locale.setDefault(locale)
            // Copying the configuration leaves the incoming context's own object untouched. The
            // layout direction is set too, so right-to-left languages mirror the layout.
            val configuration = Configuration(newBase.resources.configuration)
            configuration.setLocale(locale)
            configuration.setLayoutDirection(locale)
            super.attachBaseContext(newBase.createConfigurationContext(configuration))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            val lifecycleOwner = LocalLifecycleOwner.current
            // Light appearance (dark icons) is used for every mode except DARK. The effect below
            // reruns only when this boolean flips.
            val useLightSystemBars = uiState.themeMode != AppThemeMode.DARK
            LaunchedEffect(useLightSystemBars) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = useLightSystemBars
                controller.isAppearanceLightNavigationBars = useLightSystemBars
            }

            // Re-checking on each ON_RESUME also catches a return from the settings screen opened
            // by onOpenSettings. The observer is removed when the composition leaves or the
            // lifecycle owner changes.
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        viewModel.onEvent(
                            BrowserUiEvent.PermissionStatusChanged(
                                StoragePermissionHelper.hasAllFilesAccess(),
                            ),
                        )
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                }
            }

            ResmanTheme(themeMode = uiState.themeMode) {
                if (uiState.hasStoragePermission) {
                    BrowserScreen(
                        state = uiState,
                        onEvent = { event ->
                            viewModel.onEvent(event)
                            if (event is BrowserUiEvent.SelectLanguage) {
                                applyAppLocale(event.language)
                            }
                        },
                    )
                } else {
                    PermissionScreen(
                        onOpenSettings = { StoragePermissionHelper.openAllFilesAccessSettings(this) },
                        onRefresh = {
                            viewModel.onEvent(
                                BrowserUiEvent.PermissionStatusChanged(StoragePermissionHelper.hasAllFilesAccess()),
                            )
                        },
                    )
                }
            }
        }
    }

    private fun applyAppLocale(language: AppLanguage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Setting application locales hands persistence and activity restarts to the system,
            // so no recreate() is called on this path.
            getSystemService(LocaleManager::class.java)
                ?.applicationLocales = LocaleList.forLanguageTags(language.tag)
        } else {
            // The write is synchronous because recreate() follows at once, and the new instance's
            // attachBaseContext reads this value.
            SharedPreferencesRepository.saveLanguageSync(applicationContext, language)
            recreate()
        }
    }
}
