package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import pro.jalvalin.resman.R

/**
 * labelLarge is set explicitly on both permission labels, so they keep that style whatever text
 * style the slot supplies.
 */
val permissionGrantButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.permission_grant_button),
        style = MaterialTheme.typography.labelLarge,
    )
}

val permissionRecheckButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.permission_recheck_button),
        style = MaterialTheme.typography.labelLarge,
    )
}
