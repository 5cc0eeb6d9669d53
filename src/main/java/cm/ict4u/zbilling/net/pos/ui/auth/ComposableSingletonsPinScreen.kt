package cm.ict4u.zbilling.net.pos.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Back glyph drawn as text, tinted onBackground so it stays readable in either theme.
 */
internal val pinBackIconLambda: @Composable (RowScope.() -> Unit) =
    { Text("‹", fontSize = 26.sp, color = MaterialTheme.colorScheme.onBackground) }

internal val changeShopTextLambda: @Composable (RowScope.() -> Unit) =
    { Text("Changer de boutique") }
