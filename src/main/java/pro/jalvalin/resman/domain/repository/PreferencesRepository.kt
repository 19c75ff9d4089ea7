/*
 * Exposes user preferences as a Flow and changes theme and language one field at a time through
 * suspend setters.
 */
package pro.jalvalin.resman.domain.repository

import kotlinx.coroutines.flow.Flow
import pro.jalvalin.resman.domain.model.AppLanguage
import pro.jalvalin.resman.domain.model.AppThemeMode
import pro.jalvalin.resman.domain.model.UserPreferences

interface PreferencesRepository {
    val preferences: Flow<UserPreferences>

    suspend fun setThemeMode(mode: AppThemeMode)

    suspend fun setLanguage(language: AppLanguage)
}
