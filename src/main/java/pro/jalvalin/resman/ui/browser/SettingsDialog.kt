package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import pro.jalvalin.resman.R

/**
 * The RowScope receiver lets this sit directly in a dialog's button slot.
 */
val settingsDialogCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))
}
