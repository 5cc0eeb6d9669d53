/*
 * Shows the shop's catalogue as a searchable list: the search field's text feeds
 * CatalogRepository.search, whose flow is collected as Compose state and drawn as one row per
 * product. The list is empty until the flow first emits, and a change of shop or of the typed text
 * builds and collects a new flow. Taps only report a product uuid or a new-article request through
 * callbacks, so navigation and the form itself belong to the caller.
 */
package cm.ict4u.zbilling.net.pos.ui.articles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark

/**
 * The shop's articles, read from the local catalogue and searched there by name, reference or
 * barcode. A tap opens the article's form; the button opens an empty one.
 */
@Composable
fun ArticlesScreen(
    shopUuid: String,
    catalogRepository: CatalogRepository,
    onNew: () -> Unit,
    onEdit: (productUuid: String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept untrimmed so the field shows exactly what was typed; only the search gets the trimmed
    // text, so "rice " and "rice" find the same articles, though each keystroke, spaces included,
    // keys a new flow.
    var query by remember { mutableStateOf("") }
    // The local search is a live query: an article saved or removed in the form shows here at once.
    val products by remember(shopUuid, query) { catalogRepository.search(shopUuid, query.trim()) }
        .collectAsState(initial = emptyList())

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Text("\u2039", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp)
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1.0f),
                placeholder = { Text("Nom, référence ou code-barres…") },
                singleLine = true,
            )
        }
        // Only signals onNew; once the form saves, the new article reaches this list through the
        // live search rather than through any state kept here.
        Button(
            onClick = onNew,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
        ) { Text("+  Nouvel article", fontWeight = FontWeight.Bold) }
        // weight(1f) gives the list the height left under the search row and the button, so those
        // stay in place while the list scrolls.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1.0f).padding(top = 12.dp)) {
            // Rows are keyed by uuid so each row keeps its identity when the live list changes or
            // reorders; Compose requires these keys to be unique within the list.
            items(products, key = { it.uuid }) { product ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onEdit(product.uuid) }.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1.0f)) {
                        Text(product.name, fontWeight = FontWeight.Bold)
                        // Null and blank values are dropped, e.g. ref "A-12" with barcode "" shows
                        // "A-12" alone, and when both are missing the second line is left out.
                        val details = listOfNotNull(product.ref, product.barcode).filter { it.isNotBlank() }
                        if (details.isNotEmpty()) {
                            Text(
                                details.joinToString(" · "),
                                color = MaterialTheme.colorScheme.outline,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The price is rounded to a whole number and grouped with the default locale's
                    // separator, which becomes a space when it is a comma: 12500.6 rounds to
                    // 12501, formats as "12,501" and shows as "12 501 FCFA".
                    Text(String.format("%,d FCFA", Math.round(product.price)).replace(',', ' '), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider()
            }
        }
    }
}
