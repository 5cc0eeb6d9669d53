package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * Helpers d'affichage partagés par les écrans caisse.
 */

/** Arrondi le montant au franc CFA le plus proche et l'écrit avec des espaces comme séparateurs de milliers. */
fun formatAmount(value: Double): String =
    String.format("%,d", Math.round(value)).replace(',', ' ')

/** Variante pour les montants entiers en FCFA (ex. `2500`). */
fun formatAmount(value: Long): String = String.format("%,d", value).replace(',', ' ')

/** Montant + " FCFA" en texte enrichi, la devise plus petite et en gras. */
fun withCurrency(amount: String, currencySize: TextUnit = 10.sp): AnnotatedString = buildAnnotatedString {
    append(amount)
    // The leading space sits inside the span, so it also takes the smaller size.
    withStyle(SpanStyle(fontSize = currencySize, fontWeight = FontWeight.Bold)) {
        append(" FCFA")
    }
}

/** Affiche une date de la forme `2026-05-16` en `16/05/2026`. */
fun frDay(isoDay: String?): String? {
    // On ne garde que la partie date (YYYY-MM-DD) ; les composantes sont vérifiées, donc aucune
    // exception n'est lancée.
    val parts = isoDay?.take(10)?.split("-") ?: return null
    // Rejects anything that is not exactly three numeric parts, e.g. "2026-05" or "16/05/2026"; a
    // time suffix such as "T10:00" was already cut off by take(10).
    if (parts.size != 3 || parts.any { it.toIntOrNull() == null }) return null
    return "${parts[2]}/${parts[1]}/${parts[0]}"
}

/** Écrit un taux avec la convention française (5 -> "5 %", 5.5 -> "5,5 %"). */
fun formatRate(rate: Double): String {
    // Whole values drop the decimal, so 5.0 gives "5"; other values keep the Double.toString
    // digits with a comma, so 5.5 gives "5,5".
    val number = if (rate % 1.0 == 0.0) rate.toLong().toString() else rate.toString().replace('.', ',')
    return "$number %"
}

// Teintes utilisées quand un produit n'a pas d'image, chacune associée de façon stable à un
// produit depuis son identifiant.
private val SwatchColors = listOf(
    Color(0xFF2E5C8A), Color(0xFFB5432E), Color(0xFF6B4C9A), Color(0xFF3C7A57),
    Color(0xFF8A5A2E), Color(0xFF4A5FA5), Color(0xFF2E8A83), Color(0xFF6B7C70),
)

/** Choisit une teinte de façon stable pour un identifiant produit donné (la même à chaque affichage). */
private fun swatchColor(uuid: String): Color =
    SwatchColors[(uuid.hashCode().mod(SwatchColors.size))]

/**
 * Pastille produit montrant l'image du produit, ou – à défaut – une teinte stable pour ce
 * produit. [imageUrl] est la cible directe de Coil ;
 * quand elle est renseignée, [uuid] ne sert qu'à choisir la teinte affichée tant que l'image se charge.
 */
@Composable
fun ProductSwatch(uuid: String, imageUrl: String?, size: Dp = 48.dp) {
    // Computed even when an image exists, because it fills the placeholder and error states; mod
    // keeps a negative hashCode within the eight colours.
    val tint = swatchColor(uuid)
    // Only null skips Coil; a URL that fails to load ends on the same tint.
    if (imageUrl != null) {
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(10.dp)),
            placeholder = ColorPainter(tint),
            error = ColorPainter(tint),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Same size and 10.dp corners as the image branch, so both cases look alike.
        Box(
            modifier = Modifier.size(size).clip(RoundedCornerShape(10.dp)).background(tint),
        )
    }
}
