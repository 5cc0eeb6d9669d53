package cm.ict4u.zbilling.net.pos.ui.session

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cm.ict4u.zbilling.net.pos.ui.theme.spaceMono

/**
 * Single instance holding a stateless "0" label lambda in spaceMono.
 */
internal object ComposableSingletonsSessionOpenScreenKt {
  val lambda1732321532: @Composable () -> Unit = {
    Text("0", fontFamily = spaceMono)
  }
}
