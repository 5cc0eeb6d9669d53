package cm.ict4u.zbilling.net.pos.ui.session

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.ui.theme.spaceMono

/**
 * Each val holds one fixed composable lambda created once with the object; none captures state, so
 * the same instance can be passed on every recomposition.
 */
internal object ComposableSingletonsSessionCloseScreenKt {
  /**
   * The RowScope receiver lets it fill Row-based content slots.
   */
  val lambda_neg78521507: @Composable RowScope.() -> Unit = {
    Text("‹", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp)
  }

  val lambda_neg1030974623: @Composable () -> Unit = {
    Text("0", fontFamily = spaceMono)
  }

  val lambda_neg1437998109: @Composable () -> Unit = {
    Text("FCFA", color = MaterialTheme.colorScheme.outline)
  }

  val lambda_neg1274646486: @Composable RowScope.() -> Unit = {
    Text("Envoyer et réessayer", fontWeight = FontWeight.Bold)
  }

  val lambda_neg966809347: @Composable RowScope.() -> Unit = {
    Text("Voir les ventes hors ligne")
  }
}
