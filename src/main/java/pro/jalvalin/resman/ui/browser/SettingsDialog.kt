/*
 * Shows the settings as an AlertDialog driven by BrowserUiState. Each choice sends a
 * BrowserUiEvent and changes nothing locally, so a choice appears only after the state that comes
 * back shows it. Theme and language use the generic SettingsChoices group, and hidden files use a
 * toggleable row.
 */
package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import pro.jalvalin.resman.domain.model.AppLanguage
import pro.jalvalin.resman.domain.model.AppThemeMode

import pro.jalvalin.resman.R

val settingsDialogCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))
}

/**
 * Theme, language and hidden files, with the app version; the current choices show as chosen.
 */
@Composable
fun SettingsDialog(
    state: BrowserUiState,
    onEvent: (BrowserUiEvent) -> Unit,
) {
    // Dismissing the dialog and pressing its close button both send CloseSettings.
    AlertDialog(
        onDismissRequest = { onEvent(BrowserUiEvent.CloseSettings) },
        confirmButton = { TextButton(onClick = { onEvent(BrowserUiEvent.CloseSettings) }, content = settingsDialogCloseLabel) },
        title = { Text(stringResource(R.string.action_settings)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                SettingsChoices(
                    title = R.string.theme_section_title,
                    choices = listOf(
                        AppThemeMode.LIGHT to R.string.theme_light,
                        AppThemeMode.DARK to R.string.theme_dark,
                        AppThemeMode.E_INK to R.string.theme_eink,
                    ),
                    current = state.themeMode,
                    onSelect = { onEvent(BrowserUiEvent.SelectTheme(it)) },
                )
                SettingsChoices(
                    title = R.string.language_section_title,
                    choices = listOf(
                        AppLanguage.ENGLISH to R.string.language_english,
                        AppLanguage.UKRAINIAN to R.string.language_ukrainian,
                        AppLanguage.RUSSIAN to R.string.language_russian,
                    ),
                    current = state.language,
                    onSelect = { onEvent(BrowserUiEvent.SelectLanguage(it)) },
                )
                // The whole row is toggleable and the checkbox has a null onCheckedChange, so a
                // click anywhere on the row sends ToggleShowHidden once.
                Row(
                    modifier = Modifier.fillMaxWidth().toggleable(
                        value = state.showHidden,
                        onValueChange = { onEvent(BrowserUiEvent.ToggleShowHidden) },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = state.showHidden, onCheckedChange = null)
                    Text(stringResource(R.string.show_hidden_files))
                }
                Text(stringResource(R.string.version_label, state.appVersion), style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}

/** A titled group of radio choices; [current] shows as chosen. */
@Composable
private fun <T> SettingsChoices(
    title: Int,
    choices: List<Pair<T, Int>>,
    current: T,
    onSelect: (T) -> Unit,
) {
    Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
    // A choice is marked when its value equals current; if current matches no value, no radio is
    // marked. As with the checkbox, the row handles the click and the radio has none.
    choices.forEach { (value, label) ->
        Row(
            modifier = Modifier.fillMaxWidth().selectable(selected = value == current, onClick = { onSelect(value) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = value == current, onClick = null)
            Text(stringResource(label))
        }
    }
}
