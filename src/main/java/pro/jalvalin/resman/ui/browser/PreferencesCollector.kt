/*
 * Receives user preference updates from a flow and copies only the theme mode and language into
 * the view model's UI state, leaving all other fields unchanged.
 */
package pro.jalvalin.resman.ui.browser

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import pro.jalvalin.resman.domain.model.UserPreferences

internal class PreferencesCollector(private val model: BrowserViewModel) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        model._uiState.update { it.copy(themeMode = value.themeMode, language = value.language) }
    }
}
