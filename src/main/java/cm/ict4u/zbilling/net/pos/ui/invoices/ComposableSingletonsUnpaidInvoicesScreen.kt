package cm.ict4u.zbilling.net.pos.ui.invoices

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cm.ict4u.zbilling.net.pos.ui.pos.PosIcons
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted

/**
 * Fixed button contents kept as single shared values, so each is created once and reused instead
 * of rebuilt on every recomposition.
 */
object ComposableSingletonsUnpaidInvoicesScreen {
  internal val `lambda$-1046984762`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Afficher la suite",
      color = ZbGreenDark,
      fontWeight = FontWeight.Companion.Bold,
    )
  }


  /**
   * The icon has no content description because the text beside it gives the label; its 8.dp end
   * padding spaces the two.
   */
  internal val `lambda$104372189`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = PosIcons.print,
      contentDescription = null,
      modifier = Modifier.padding(end = 8.dp).size(18.dp),
      tint = ZbGreenDark,
    )
    Text(
      text = "Imprimer le reçu",
      color = ZbGreenDark,
      fontWeight = FontWeight.Companion.Bold,
    )
  }


  internal val `lambda$-2027831649`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Retour aux factures impayées",
      fontWeight = FontWeight.Companion.Bold,
    )
  }


  /**
   * The muted color sets cancel apart from the green actions.
   */
  internal val `lambda$-1258773882`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Annuler",
      color = ZbTextMuted,
      fontWeight = FontWeight.Companion.Bold,
    )
  }
}
