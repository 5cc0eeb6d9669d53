package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

/**
 * Being top-level, one lambda instance is shared across recompositions.
 */
val searchPlaceholder: @Composable () -> Unit = { Text("Rechercher…") }

val namePlaceholder: @Composable () -> Unit = { Text("Nom ou téléphone…") }

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
 */
val typeHint: @Composable LazyItemScope.() -> Unit = {
  Text(
      "Tapez un nom ou un numéro de téléphone.",
      modifier = Modifier.padding(vertical = 18.dp),
      color = ZbTextMuted,
      fontSize = 13.sp,
  )
}

val newContactTitle: @Composable () -> Unit = { Text("Nouveau contact", fontWeight = FontWeight.Bold) }

/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }
