/*
 * Holds fixed composable lambdas, each drawing one text label; as fields of a singleton object,
 * each is built once and shared by every caller.
 */
package cm.ict4u.zbilling.net.pos.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels used by the diagnostic screen.
object `ComposableSingletons$DiagnosticScreenKt` {

  /**
   * The RowScope receiver limits use to row-scoped content slots, such as a Material3 button's
   * content.
   */
  internal val `lambda$144586935`: @Composable RowScope.() -> Unit = {
    Text(text = "Test impression")
  }

  internal val `lambda$1686615481`: @Composable RowScope.() -> Unit = {
    Text(text = "Configuration imprimante")
  }

  internal val `lambda$_1728002768`: @Composable RowScope.() -> Unit = {
    Text(text = "Retour")
  }
}
