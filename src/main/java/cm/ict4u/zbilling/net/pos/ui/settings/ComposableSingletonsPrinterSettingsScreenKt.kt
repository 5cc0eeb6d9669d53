/*
 * Holds fixed composable lambdas, each drawing one label for the printer settings screen; as
 * object fields, each is built once and every caller reuses the same instance.
 */
package cm.ict4u.zbilling.net.pos.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and field labels used by the printer settings screen.
object `ComposableSingletons$PrinterSettingsScreenKt` {

  internal val `lambda$184135435`: @Composable RowScope.() -> Unit = {
    Text(text = "\u2212")
  }

  internal val `lambda$574142580`: @Composable RowScope.() -> Unit = {
    Text(text = "+")
  }

  internal val `lambda$1863810079`: @Composable RowScope.() -> Unit = {
    Text(text = "Autoriser Bluetooth")
  }

  internal val `lambda$1355733930`: @Composable RowScope.() -> Unit = {
    Text(text = "Retour")
  }

  /**
   * Lacks the RowScope receiver the other values have, so it fits a plain composable slot rather
   * than row-scoped content.
   */
  internal val `lambda$_801704227`: @Composable () -> Unit = {
    Text(text = "Blanc mesuré (cm)")
  }

  internal val `lambda$474163379`: @Composable RowScope.() -> Unit = {
    Text(text = "Appliquer")
  }
}
