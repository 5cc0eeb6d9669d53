package cm.ict4u.zbilling.net.pos.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal val removeShopButtonLambda: @Composable (RowScope.() -> Unit) =
    { Text("Retirer") }

internal val cancelButtonLambda: @Composable (RowScope.() -> Unit) =
    { Text("Annuler") }

/**
 * Takes no RowScope, so it fits a slot outside a button row, such as a dialog title.
 */
internal val removeShopQuestionLambda: @Composable (() -> Unit) =
    { Text("Retirer cette boutique ?") }

/**
 * Error mark uses the theme error color, so it follows light and dark schemes.
 */
internal val errorCrossLambda: @Composable (RowScope.() -> Unit) =
    { Text("✕", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }

internal val activateCameraLambda: @Composable (RowScope.() -> Unit) =
    { Text("Activer la caméra", fontWeight = FontWeight.Bold) }

/**
 * White text assumes a dark or colored button container behind it.
 */
internal val manualCodeButtonLambda: @Composable (RowScope.() -> Unit) =
    { Text("Saisir le code manuellement", color = Color.White, fontWeight = FontWeight.Bold) }

internal val manualCodeButtonLambdaAlt: @Composable (RowScope.() -> Unit) =
    { Text("Saisir le code manuellement", color = Color.White, fontWeight = FontWeight.Bold) }

internal val shopUrlLambda: @Composable (() -> Unit) =
    { Text("https://pos.shop.example") }

internal val scanInsteadLambda: @Composable (RowScope.() -> Unit) =
    { Text("Scanner à la place", color = Color.White, fontWeight = FontWeight.Bold) }
