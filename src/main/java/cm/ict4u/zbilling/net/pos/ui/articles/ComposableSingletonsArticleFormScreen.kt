/*
 * Holds fixed French labels for the article form as composable lambdas stored in one object, so
 * each label is built once and the same instance is reused on every recomposition. Lambdas with a
 * RowScope receiver fit row-based slots such as Material3 button content, while the others take no
 * receiver.
 */
package cm.ict4u.zbilling.net.pos.ui.articles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.ui.theme.zbDanger

/**
 * Lambdas composables en singleton pour [ArticleFormScreen].
 */
internal object ComposableSingletonsArticleFormScreen {
    /**
     * A single glyph at 26 sp, coloured from the current MaterialTheme onBackground so it follows
     * the active light or dark scheme.
     */
    internal val lambda1684330682: @Composable () -> Unit = { Text("\u2039", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp) }
    internal val lambda232400471: @Composable () -> Unit = { Text("Générée automatiquement si vide") }
    internal val lambda793959483: @Composable RowScope.() -> Unit = { Text("Scanner") }
    internal val lambda1932112720: @Composable RowScope.() -> Unit = { Text("Prendre une photo") }
    internal val lambda1228703687: @Composable RowScope.() -> Unit = { Text("Galerie") }
    /**
     * Bold text in zbDanger sets the destructive removal action apart from the neutral labels
     * around it.
     */
    internal val lambda643179977: @Composable RowScope.() -> Unit = {
        Text("Retirer du catalogue de la boutique", color = zbDanger, fontWeight = FontWeight.Bold)
    }
    internal val lambda1339117231: @Composable RowScope.() -> Unit = { Text("Retirer", color = zbDanger) }
    /**
     * Three separate Annuler lambdas exist here, so changing the wording of one leaves the other
     * two untouched.
     */
    internal val lambda1944892013: @Composable RowScope.() -> Unit = { Text("Annuler") }
    internal val lambda1042469048: @Composable () -> Unit = { Text("Retirer cet article ?") }
    internal val lambda1036229827: @Composable RowScope.() -> Unit = { Text("Annuler") }
    internal val lambda684319753: @Composable RowScope.() -> Unit = { Text("Valider") }
    internal val lambda1607487179: @Composable RowScope.() -> Unit = { Text("Annuler") }
    internal val lambda913765936: @Composable () -> Unit = { Text("Catégories") }
    internal val lambda628173508: @Composable () -> Unit = { Text("Nouvelle catégorie") }
    internal val lambda390249672: @Composable RowScope.() -> Unit = { Text("Ajouter") }
}
