package cm.ict4u.zbilling.net.pos.ui.dashboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.R

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object `ComposableSingletons$DashboardScreenKt` {

    internal val `lambda$169134226`: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "+  NOUVELLE VENTE",
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                letterSpacing = 0.5.sp
            )
        }

    /**
     * fillMaxWidth lets TextAlign.Center centre the label across the whole row, not just within
     * the text's own width.
     */
    internal val `lambda$_690035489`: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "Changer d'utilisateur",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }

    internal val `lambda$1620864765`: @Composable (RowScope.() -> Unit) =
        { Text(text = "OK") }

    /**
     * The Box fills whatever size its parent gives it, so the 20 dp mark stays centred at any
     * container size. A null contentDescription makes screen readers skip the image.
     */
    internal val `lambda$_1668319239`: @Composable () -> Unit =
        {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                Image(
                    painter = painterResource(R.drawable.ic_zbilling_mark),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }
        }

    /**
     * The glyph is fixed to white and ignores theme colours.
     */
    internal val `lambda$1797383963`: @Composable (RowScope.() -> Unit) =
        { Text(text = "⚙", color = Color.White, fontSize = 18.sp) }

    internal val `lambda$314610065`: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Fermer la caisse", fontWeight = FontWeight.Bold)
        }
}
