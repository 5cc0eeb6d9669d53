/*
 * Holds the article list screen's fixed labels as reusable composable lambdas in one object, with
 * one shared instance per label.
 */
package cm.ict4u.zbilling.net.pos.ui.articles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Lambdas composables en singleton pour [ArticlesScreen].
 */
internal object ComposableSingletonsArticlesScreen {
    /**
     * The same 26 sp onBackground glyph as in the form screen's object, kept here as a separate
     * instance.
     */
    internal val lambda647681574: @Composable () -> Unit = { Text("\u2039", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp) }
    internal val lambda211387535: @Composable () -> Unit = { Text("Nom, référence ou code-barres…") }
    internal val lambda820078728: @Composable RowScope.() -> Unit = { Text("+  Nouvel article", fontWeight = FontWeight.Bold) }
}
