package cm.ict4u.zbilling.net.pos.ui.session

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import cm.ict4u.zbilling.net.pos.ui.theme.zbGreenDark

/**
 * The label uses zbGreenDark and bold weight; the RowScope receiver fits Row-based content slots.
 */
internal object ComposableSingletonsZReportScreenKt {
  val lambda481454919: @Composable RowScope.() -> Unit = {
    Text("🏠  Retour au tableau de bord", color = zbGreenDark, fontWeight = FontWeight.Bold)
  }
}
