/*
 * Draws the file browser's modal dialogs from one nullable dialog state and an optional progress
 * value, and turns each user choice into a BrowserUiEvent passed to onEvent. BrowserDialogHost
 * shows at most one dialog per composition: progress comes first, and otherwise the dialog variant
 * picks a text-input, delete-confirmation or conflict dialog. Each dialog draws inside
 * DialogFrame, which supplies the shared bordered surface and spacing from LocalResmanVisualStyle.
 * Only the typed text is held locally, and every dismiss path the host wires up sends
 * DismissDialog, so the caller decides when a dialog goes away.
 */
package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import pro.jalvalin.resman.R
import pro.jalvalin.resman.domain.model.ConflictResolution
import pro.jalvalin.resman.domain.model.FileOperationProgress
import pro.jalvalin.resman.ui.theme.LocalResmanVisualStyle

/**
 * Holds no state of its own, so the caller must clear dialog or progress for a dialog to close; a
 * null dialog with null progress draws nothing.
 */
@Composable
fun BrowserDialogHost(
    dialog: BrowserDialog?,
    progress: FileOperationProgress?,
    onEvent: (BrowserUiEvent) -> Unit,
) {
    // A running file operation takes precedence over any other dialog.
    if (progress != null) {
        OperationProgressDialog(progress)
        // Returning here keeps the when below from opening a second Dialog window on top of the
        // progress one.
        return
    }

    // CreateFolder carries no data and is matched by equality, while the other variants are
    // matched by type so their fields can be read.
    when (dialog) {
        null -> Unit

        BrowserDialog.CreateFolder -> {
            NameInputDialog(
                title = stringResource(R.string.dialog_new_folder_title),
                label = stringResource(R.string.field_name_hint),
                initialValue = "",
                confirmLabel = stringResource(R.string.action_create),
                isPassword = false,
                onConfirm = { onEvent(BrowserUiEvent.CreateFolder(it)) },
                onDismiss = { onEvent(BrowserUiEvent.DismissDialog) },
            )
        }

        is BrowserDialog.Rename -> {
            // Prefilled with the entry's current name; the confirmed text is sent as typed, so "
            // b.txt " arrives with its spaces.
            NameInputDialog(
                title = stringResource(R.string.dialog_rename_title),
                label = stringResource(R.string.field_name_hint),
                initialValue = dialog.entry.name,
                confirmLabel = stringResource(R.string.action_confirm),
                isPassword = false,
                onConfirm = { onEvent(BrowserUiEvent.RenameSelected(it)) },
                onDismiss = { onEvent(BrowserUiEvent.DismissDialog) },
            )
        }

        is BrowserDialog.CreateZip -> {
            NameInputDialog(
                title = stringResource(R.string.dialog_create_zip_title),
                label = stringResource(R.string.field_name_hint),
                initialValue = dialog.defaultName,
                confirmLabel = stringResource(R.string.action_create),
                isPassword = false,
                onConfirm = { onEvent(BrowserUiEvent.CreateZip(it)) },
                onDismiss = { onEvent(BrowserUiEvent.DismissDialog) },
            )
        }

        is BrowserDialog.ZipPassword -> {
            // Reuses the name dialog with masked input; because the confirm button checks the
            // trimmed text, a password made only of spaces cannot be submitted.
            NameInputDialog(
                title = stringResource(R.string.dialog_zip_password_title),
                label = stringResource(R.string.field_password_hint),
                initialValue = "",
                confirmLabel = stringResource(R.string.action_confirm),
                isPassword = true,
                onConfirm = { onEvent(BrowserUiEvent.SubmitZipPassword(it)) },
                onDismiss = { onEvent(BrowserUiEvent.DismissDialog) },
            )
        }

        is BrowserDialog.DeleteConfirm -> {
            // Only the number of paths is shown, and ConfirmDelete carries no paths, so the list
            // stays in the dialog state.
            DeleteConfirmDialog(
                count = dialog.paths.size,
                onConfirm = { onEvent(BrowserUiEvent.ConfirmDelete) },
                onDismiss = { onEvent(BrowserUiEvent.DismissDialog) },
            )
        }

        is BrowserDialog.Conflict -> {
            // ResolveConflict carries only the chosen resolution; closing the dialog sends
            // DismissDialog instead of any resolution.
            ConflictResolutionDialog(
                conflictingNames = dialog.conflictingNames,
                onResolve = { onEvent(BrowserUiEvent.ResolveConflict(it)) },
                onDismiss = { onEvent(BrowserUiEvent.DismissDialog) },
            )
        }
    }
}

@Composable
private fun NameInputDialog(
    title: String,
    label: String,
    initialValue: String,
    confirmLabel: String,
    isPassword: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on title and initialValue so the text resets when the same branch is reused with new
    // input, e.g. a rename of a.txt followed by a rename of b.txt without the dialog leaving
    // composition.
    var value by remember(title, initialValue) { mutableStateOf(initialValue) }

    DialogFrame(onDismiss = onDismiss) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Cancel calls onDismiss directly and discards the typed text without calling
            // onConfirm.
            TextButton(onClick = onDismiss, content = browserDialogNameCancelLabel)
            // Enabled only when the text has a non-blank character: "   " leaves it disabled,
            // while " x " enables it and is passed on untrimmed.
            Button(onClick = { onConfirm(value) }, enabled = value.trim().isNotEmpty()) {
                Text(confirmLabel)
            }
        }
    }
}

@Composable
private fun DeleteConfirmDialog(
    count: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    DialogFrame(onDismiss = onDismiss) {
        Text(
            text = stringResource(R.string.dialog_delete_title),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The count is passed as a format argument to the message resource.
        Text(
            text = stringResource(R.string.dialog_delete_message, count),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(onClick = onDismiss, content = browserDialogDeleteCancelLabel)
            Button(onClick = onConfirm, content = browserDialogDeleteLabel)
        }
    }
}

@Composable
private fun ConflictResolutionDialog(
    conflictingNames: List<String>,
    onResolve: (ConflictResolution) -> Unit,
    onDismiss: () -> Unit,
) {
    val style = LocalResmanVisualStyle.current
    // Show at most three names, with an ellipsis when more are in conflict.
    val conflictPreview = conflictingNames.take(3).joinToString(", ") +
        if (conflictingNames.size > 3) "…" else ""

    DialogFrame(onDismiss = onDismiss) {
        Text(
            text = stringResource(R.string.dialog_conflict_title),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = stringResource(R.string.dialog_conflict_message, conflictPreview),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Skip and keep-both are outlined buttons using the style's border width, while
            // overwrite below is a filled Button, so it stands apart from the other two.
            OutlinedButton(
                onClick = { onResolve(ConflictResolution.SKIP) },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(style.borderWidth, MaterialTheme.colorScheme.outline),
                content = browserDialogSkipLabel,
            )
            OutlinedButton(
                onClick = { onResolve(ConflictResolution.KEEP_BOTH) },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(style.borderWidth, MaterialTheme.colorScheme.outline),
                content = browserDialogKeepBothLabel,
            )
            Button(
                onClick = { onResolve(ConflictResolution.OVERWRITE) },
                modifier = Modifier.fillMaxWidth(),
                content = browserDialogOverwriteLabel,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Cancel is kept in its own right-aligned row, apart from the three full-width
            // resolution buttons.
            TextButton(onClick = onDismiss, content = browserDialogConflictCancelLabel)
        }
    }
}

@Composable
private fun OperationProgressDialog(progress: FileOperationProgress) {
    // The progress dialog cannot be dismissed by the user.
    DialogFrame(onDismiss = {}) {
        // Guards the division: with totalItems of 0 the fraction would be 0/0, which is NaN, so it
        // falls back to 0. For 3 of 12 items it is 0.25.
        val fraction = if (progress.totalItems > 0) {
            progress.processedItems.toFloat() / progress.totalItems.toFloat()
        } else {
            0f
        }
        // The text shows the raw counts and current item name, not the clamped fraction, so it can
        // read 13 of 12 while the bar stays full.
        Text(
            text = stringResource(
                R.string.operation_in_progress,
                progress.processedItems,
                progress.totalItems,
                progress.currentItemName,
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Clamping keeps the bar within range if processedItems exceeds totalItems, e.g. 13/12
        // becomes 1.0; the lambda form reads the value when the bar draws.
        LinearProgressIndicator(
            progress = { fraction.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun DialogFrame(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Shared by every dialog here, so shape, elevation and border come from the visual style in
    // one place.
    val style = LocalResmanVisualStyle.current
    // onDismissRequest is what back presses and outside taps trigger; callers that pass an empty
    // lambda, as the progress dialog does, make those inputs do nothing.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = style.elevation,
            shadowElevation = style.elevation,
            border = BorderStroke(style.borderWidth, MaterialTheme.colorScheme.outline),
        ) {
            // Column's content has a ColumnScope receiver while the content parameter has none, so
            // the wrapping lambda adapts one to the other; items are placed 14dp apart.
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
                content = { content() },
            )
        }
    }
}

/**
 * The labels are top-level RowScope composable lambdas so they fit the content parameter of
 * Button, TextButton and OutlinedButton directly; the cancel labels are separate values with the
 * same text.
 */
val browserDialogNameCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

val browserDialogDeleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

val browserDialogDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete))
}

val browserDialogSkipLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.conflict_skip))
}

val browserDialogKeepBothLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.conflict_keep_both))
}

val browserDialogOverwriteLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.conflict_overwrite))
}

val browserDialogConflictCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}
