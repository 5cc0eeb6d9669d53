package cm.ict4u.zbilling.net.pos.ui.payment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Suppress("ktlint")
internal object `ComposableSingletons$CreateCustomerScreenKt` {
  /**
   * Row-scoped content whose colour comes from the theme's onBackground, so it follows the active
   * scheme.
   */
  internal val `lambda$-1137361097`: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u2039",
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 26.sp,
    )
  }
}
