package cm.ict4u.zbilling.net.pos.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Gear glyph as text; top-level so every recomposition reuses one lambda instance.
 */
internal val gearIconLambda: @Composable (RowScope.() -> Unit) =
    { Text("⚙", fontSize = 20.sp, color = MaterialTheme.colorScheme.onBackground) }

internal val changeShopLabelLambda: @Composable (RowScope.() -> Unit) =
    { Text("Changer de boutique", style = MaterialTheme.typography.bodySmall) }
