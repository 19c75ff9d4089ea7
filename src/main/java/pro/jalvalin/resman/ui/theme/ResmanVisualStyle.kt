package pro.jalvalin.resman.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Border and elevation the screens draw with; E-ink uses plain visible borders and no elevation.
 */
data class ResmanVisualStyle(
    val borderWidth: Dp,
    val elevation: Dp,
)

val LocalResmanVisualStyle = staticCompositionLocalOf { ResmanVisualStyle(borderWidth = 1.dp, elevation = 2.dp) }
