/*
 * Declares the app's fonts and text styles: a monospaced family loaded from bundled resources, a
 * large, widely spaced display style built on that family, and a Material typography. The
 * typography overrides only the large body style, so every other text role keeps Material's
 * defaults.
 */
package cm.ict4u.zbilling.net.pos.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.R

/**
 * Only the regular and bold weights are bundled, so any other requested weight resolves to one of
 * these two.
 */
val SpaceMono = FontFamily(
    Font(R.font.space_mono_regular, weight = FontWeight.Normal),
    Font(R.font.space_mono_bold, weight = FontWeight.Bold),
)
val RegisterDisplayStyle = TextStyle(
    fontSize      = 28.sp,
    fontWeight    = FontWeight.Bold,
    fontFamily    = SpaceMono,
    letterSpacing = 4.sp,
)

val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily   = FontFamily.Default,
        fontWeight   = FontWeight.Normal,
        fontSize     = 16.sp,
        lineHeight   = 24.sp,
        letterSpacing = 0.5.sp,
    ),
)
