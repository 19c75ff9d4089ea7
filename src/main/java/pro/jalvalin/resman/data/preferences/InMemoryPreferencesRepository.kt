/*
 * Keeps user preferences in a MutableStateFlow seeded from the constructor argument and exposes it
 * read-only; each setter replaces the current value with a copy that changes one field, and
 * nothing reaches storage, so changes are lost with the instance.
 */
package pro.jalvalin.resman.data.preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pro.jalvalin.resman.domain.model.AppLanguage
import pro.jalvalin.resman.domain.model.AppThemeMode
import pro.jalvalin.resman.domain.model.UserPreferences
import pro.jalvalin.resman.domain.repository.PreferencesRepository

/**
 * Non-persistent implementation that keeps preferences in memory only.
 */
class InMemoryPreferencesRepository(
    initial: UserPreferences = UserPreferences()
) : PreferencesRepository {

    private val state = MutableStateFlow(initial)

    override val preferences: Flow<UserPreferences> = state.asStateFlow()

    override suspend fun setThemeMode(mode: AppThemeMode) {
        // update retries the copy if another coroutine changed the state meanwhile, so concurrent
        // theme and language changes do not overwrite each other.
        state.update { it.copy(themeMode = mode) }
    }

    override suspend fun setLanguage(language: AppLanguage) {
        state.update { it.copy(language = language) }
    }
}
