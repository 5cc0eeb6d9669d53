package cm.ict4u.zbilling.net.pos.ui.payment

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.ui.theme.zbAccentDark
import cm.ict4u.zbilling.net.pos.ui.theme.zbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.zbText

@Suppress("ktlint")
internal object `ComposableSingletons$PaymentTabKt` {
  internal val `lambda$1043492207`: @Composable () -> Unit = {
    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
      // softWrap off and maxLines 1 keep the label on a single line, so text that does not fit is
      // cut instead of wrapped.
      Text(
          text = "Payer plus tard",
          color = zbAccentDark,
          fontSize = 13.sp,
          fontWeight = FontWeight.ExtraBold,
          softWrap = false,
          maxLines = 1,
      )
    }
  }

  /**
   * fillMaxWidth gives the text the full width, so TextAlign.Center centres it across the
   * container.
   */
  internal val `lambda$-2140410721`: @Composable () -> Unit = {
    Text(
        text = "Valider l'encaissement ?",
        modifier = Modifier.fillMaxWidth(),
        color = zbText,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
  }

  /**
   * With a RowScope receiver, these labels can only be placed in row-based content slots.
   */
  internal val `lambda$-1782552600`: @Composable RowScope.() -> Unit = {
    Text(text = "Annuler", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$1283644617`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Revenir \u00e0 la date du moment",
        color = zbGreenDark,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
  }

  internal val `lambda$334358249`: @Composable RowScope.() -> Unit = {
    Text(text = "R\u00e9essayer", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$-775374495`: @Composable RowScope.() -> Unit = {
    Text(text = "OK", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
  }
}
