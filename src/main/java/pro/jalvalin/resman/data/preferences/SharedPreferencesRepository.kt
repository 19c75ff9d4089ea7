/*
 * Mirrors theme and language between a private SharedPreferences file and an in-memory StateFlow:
 * the flow is read from disk once at construction, and each setter writes to disk before updating
 * the flow. Companion helpers read or write the saved language straight from a Context, using the
 * same file and key.
 */
package pro.jalvalin.resman.data.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pro.jalvalin.resman.domain.model.AppLanguage
import pro.jalvalin.resman.domain.model.AppThemeMode
import pro.jalvalin.resman.domain.model.UserPreferences
import pro.jalvalin.resman.domain.repository.PreferencesRepository

/**
 * Persists user preferences using [SharedPreferences].
 */
class SharedPreferencesRepository(
    context: Context,
    defaultLanguage: AppLanguage = AppLanguage.ENGLISH,
) : PreferencesRepository {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Must follow prefs, because property initializers run top to bottom and loadInitial reads
     * prefs.
     */
    private val state = MutableStateFlow(loadInitial(defaultLanguage))

    override val preferences: Flow<UserPreferences> = state.asStateFlow()

    override suspend fun setThemeMode(mode: AppThemeMode) {
        // edit without commit = true uses apply, so the flow can update before the disk write
        // finishes.
        prefs.edit { putString(KEY_THEME_MODE, mode.name) }
        state.update { it.copy(themeMode = mode) }
    }

    override suspend fun setLanguage(language: AppLanguage) {
        prefs.edit { putString(KEY_LANGUAGE, language.tag) }
        state.update { it.copy(language = language) }
    }

    /**
     * An unknown stored theme name, such as "SEPIA", falls back to LIGHT; a stored language tag
     * goes through fromTag, which maps unknown tags to ENGLISH, so defaultLanguage applies only
     * when no tag is stored.
     */
    private fun loadInitial(defaultLanguage: AppLanguage): UserPreferences =
        UserPreferences(
            themeMode = when (val saved = prefs.getString(KEY_THEME_MODE, null)) {
                null -> AppThemeMode.LIGHT
                else -> AppThemeMode.entries.firstOrNull { it.name == saved } ?: AppThemeMode.LIGHT
            },
            language = prefs.getString(KEY_LANGUAGE, null)
                ?.let { AppLanguage.fromTag(it) }
                ?: defaultLanguage,
        )

    companion object {
        private const val PREFS_NAME = "resman_preferences"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_LANGUAGE = "language"

        // Returns null when nothing is saved, so callers can tell that case apart from a stored
        // choice.
        fun readSavedLanguage(context: Context): AppLanguage? =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, null)
                ?.let { AppLanguage.fromTag(it) }

        fun saveLanguageSync(
            context: Context,
            language: AppLanguage,
        ) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                putString(KEY_LANGUAGE, language.tag)
            }
        }
    }
}
