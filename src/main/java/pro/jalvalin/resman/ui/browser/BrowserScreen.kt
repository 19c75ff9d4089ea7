package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import pro.jalvalin.resman.R

/**
 * Each icon lambda is built once. contentDescription gives screen readers the action name, since
 * the icon alone carries no text.
 */
val browserScreenUpIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_arrow_up),
        contentDescription = stringResource(R.string.action_up),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenExtractAllIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_unarchive),
        contentDescription = stringResource(R.string.action_extract_all),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenSearchIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_search),
        contentDescription = stringResource(R.string.action_search),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenNewFolderIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_create_folder),
        contentDescription = stringResource(R.string.action_new_folder),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenSortIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_sort),
        contentDescription = stringResource(R.string.action_sort),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenSettingsIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_tune),
        contentDescription = stringResource(R.string.action_settings),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * This group uses onPrimary, for icons drawn on a primary-coloured container. The icons above use
 * onSurface.
 */
val browserScreenCancelIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = stringResource(R.string.action_cancel),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenSelectAllIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_select_all),
        contentDescription = stringResource(R.string.action_select_all),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * Uses the same drawable as the extract-all icon; only the description and tint tell them apart.
 */
val browserScreenExtractSelectedIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_unarchive),
        contentDescription = stringResource(R.string.action_extract_selected),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenCopyIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_copy),
        contentDescription = stringResource(R.string.action_copy),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenMoveIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_move),
        contentDescription = stringResource(R.string.action_move),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenCompressZipIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_archive),
        contentDescription = stringResource(R.string.action_compress_zip),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenRenameIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_rename),
        contentDescription = stringResource(R.string.action_rename),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

val browserScreenDeleteIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_delete),
        contentDescription = stringResource(R.string.action_delete),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}

/**
 * Held to one line, so a long translation is clipped rather than making the button taller.
 */
val browserScreenCancelText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_cancel),
        maxLines = 1,
    )
}

/**
 * With no RowScope receiver, this fits a plain composable slot rather than a button's content.
 */
val browserScreenExtractToText: @Composable () -> Unit = {
    Text(stringResource(R.string.action_extract_to))
}

/**
 * A hint wider than the field ends in an ellipsis instead of wrapping onto a second line.
 */
val browserScreenSearchHintText: @Composable () -> Unit = {
    Text(
        stringResource(R.string.search_hint),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Shares ic_close with the cancel icon, but is tinted onSurface and described as close, not
 * cancel.
 */
val browserScreenCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = stringResource(R.string.action_close),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

val browserScreenRefreshIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_refresh),
        contentDescription = stringResource(R.string.action_refresh),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Meant as button content. The string is looked up during composition, so it follows the current
 * locale.
 */
val browserScreenRetryText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry))
}
