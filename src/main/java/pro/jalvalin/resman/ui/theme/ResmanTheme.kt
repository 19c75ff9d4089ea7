/*
 * Turns the chosen AppThemeMode into a Material colour scheme plus a ResmanVisualStyle. It
 * provides the style through LocalResmanVisualStyle around MaterialTheme, so content can read
 * both.
 */
package pro.jalvalin.resman.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pro.jalvalin.resman.domain.model.AppThemeMode

/**
 * Every surface and container colour is white and every text colour is black, so no tonal tint
 * shows. primaryContainer is the one grey, and it is the fill a selected FileEntryRow uses.
 */
private val eInkColorScheme = lightColorScheme(
    primary = Color.Black,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDDDDD),
    onPrimaryContainer = Color.Black,
    secondary = Color.Black,
    onSecondary = Color.White,
    secondaryContainer = Color.White,
    onSecondaryContainer = Color.Black,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black,
    surfaceVariant = Color.White,
    onSurfaceVariant = Color.Black,
    surfaceTint = Color.White,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = Color.White,
    outline = Color.Black,
    errorContainer = Color.White,
    onErrorContainer = Color.Black,
)

/**
 * Light, dark or E-ink (black on white, no tinted surfaces) colours, with the matching
 * [ResmanVisualStyle] in [LocalResmanVisualStyle].
 */
@Composable
fun ResmanTheme(
    themeMode: AppThemeMode,
    content: @Composable () -> Unit,
) {
    // The when is used as an expression without else, so a new AppThemeMode value won't compile
    // until it is mapped here.
    val colorScheme = when (themeMode) {
        AppThemeMode.LIGHT -> lightColorScheme()
        AppThemeMode.DARK -> darkColorScheme()
        AppThemeMode.E_INK -> eInkColorScheme
    }
    // E-ink draws thicker borders and no elevation. The other modes use 1 dp and 2 dp, which match
    // the LocalResmanVisualStyle default.
    val visualStyle = if (themeMode == AppThemeMode.E_INK) {
        ResmanVisualStyle(borderWidth = 2.dp, elevation = 0.dp)
    } else {
        ResmanVisualStyle(borderWidth = 1.dp, elevation = 2.dp)
    }
    // The provider wraps MaterialTheme, so content sees both the style and the colour scheme.
    CompositionLocalProvider(LocalResmanVisualStyle provides visualStyle) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
