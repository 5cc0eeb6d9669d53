/*
 * Builds the app's Material 3 theme from two fixed color schemes, one dark and one light. A
 * wrapper composable picks one scheme by a flag that defaults to the system dark setting, and it
 * always applies the shared typography.
 */
package cm.ict4u.zbilling.net.pos.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any color left unset here falls back to Material's dark defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = ZbGreenBright,
    onPrimary = Color(0xFF0B1A10),
    secondary = ZbGreenMid,
    background = Color(0xFF11170F),
    onBackground = Color(0xFFEFF3EF),
    surface = Color(0xFF182018),
    onSurface = Color(0xFFEFF3EF),
    error = ZbDanger,
)

/**
 * Unlike the dark scheme, this one also sets tertiary, surface variant and outline from the
 * palette.
 */
private val LightColorScheme = lightColorScheme(
    primary = ZbGreenMid,
    onPrimary = Color.White,
    secondary = ZbGreenBright,
    tertiary = ZbGreenLight,
    background = ZbPageBackground,
    onBackground = ZbText,
    surface = Color.White,
    onSurface = ZbText,
    surfaceVariant = ZbGreenPale,
    error = ZbDanger,
    outline = ZbTextMuted,
)
@Composable
fun ZBillingPosTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = Typography,
        content = content,
    )
}
