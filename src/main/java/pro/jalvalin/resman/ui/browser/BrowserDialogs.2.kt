package pro.jalvalin.resman.ui.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import pro.jalvalin.resman.R

/**
 * Being a top-level val, this lambda is one instance reused on every recomposition. The RowScope
 * receiver matches Material3 button content slots.
 */
val browserDialogCancelLabel129: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

val browserDialogCancelLabel163: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

val browserDialogDeleteLabel166: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_delete))
}

/**
 * The three conflict labels share one shape and differ only in their string resource.
 */
val browserDialogSkipLabel202: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.conflict_skip))
}

val browserDialogKeepBothLabel209: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.conflict_keep_both))
}

val browserDialogOverwriteLabel215: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.conflict_overwrite))
}

val browserDialogCancelLabel223: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}
