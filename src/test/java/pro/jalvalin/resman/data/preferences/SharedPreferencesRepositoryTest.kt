/*
 * Tests the preferences repository against real SharedPreferences under Robolectric. It checks
 * what comes back when nothing or unknown values are stored, and round trips through the
 * suspending setters and the synchronous language save. load builds a fresh repository, passing
 * RUSSIAN, and reads the first emitted value.
 */
package pro.jalvalin.resman.data.preferences

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.jalvalin.resman.domain.model.AppLanguage
import pro.jalvalin.resman.domain.model.AppThemeMode
import pro.jalvalin.resman.domain.model.UserPreferences

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun load() = runBlocking { SharedPreferencesRepository(context, AppLanguage.RUSSIAN).preferences.first() }

    @Test
    fun missingOrUnknownValuesFallBack() {
        // With nothing stored, the theme is LIGHT and the language is the one passed to the
        // constructor, and no saved language is reported.
        assertEquals(UserPreferences(AppThemeMode.LIGHT, AppLanguage.RUSSIAN), load())
        assertNull(SharedPreferencesRepository.readSavedLanguage(context))
        // Writes the raw file and keys directly to store values the enums don't know.
        context.getSharedPreferences("resman_preferences", Context.MODE_PRIVATE).edit()
            .putString("theme_mode", "SEPIA").putString("language", "de").commit()
        // Unknown values don't use the constructor language: "de" reads as ENGLISH and "SEPIA" as
        // LIGHT. fromTag also matches "UK" regardless of case.
        assertEquals(UserPreferences(AppThemeMode.LIGHT, AppLanguage.ENGLISH), load())
        assertEquals(AppLanguage.UKRAINIAN, AppLanguage.fromTag("UK"))
    }

    @Test
    fun savedChoicesAreReadBack() {
        runBlocking {
            SharedPreferencesRepository(context).apply {
                setThemeMode(AppThemeMode.E_INK)
                setLanguage(AppLanguage.UKRAINIAN)
            }
        }
        assertEquals(UserPreferences(AppThemeMode.E_INK, AppLanguage.UKRAINIAN), load())
        // saveLanguageSync writes over the language that setLanguage stored just before.
        SharedPreferencesRepository.saveLanguageSync(context, AppLanguage.ENGLISH)
        assertEquals(AppLanguage.ENGLISH, SharedPreferencesRepository.readSavedLanguage(context))
    }
}
