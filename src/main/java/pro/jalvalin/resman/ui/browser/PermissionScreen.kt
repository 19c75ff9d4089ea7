/*
 * Shows all-files access as missing: a title, a description and two buttons that simply call the
 * callbacks the caller gives. onOpenSettings and onRefresh are passed straight through, and
 * nothing here checks the permission itself.
 */
package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import pro.jalvalin.resman.R

/**
 * Both labels take a RowScope receiver so they can be passed directly as button content.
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

/**
 * Shown while all-files access is missing: onOpenSettings opens the system screen that grants it,
 * onRefresh checks it again.
 */
@Composable
fun PermissionScreen(
    onOpenSettings: () -> Unit,
    onRefresh: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding comes before the 24dp padding, so the inset sits inside the safe
        // area, and spacedBy puts 16dp between each item.
        Column(
            modifier = Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.permission_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.permission_description), style = MaterialTheme.typography.bodyMedium)
            Button(onClick = onOpenSettings, content = permissionGrantButtonLabel)
            OutlinedButton(onClick = onRefresh, content = permissionRecheckButtonLabel)
        }
    }
}
