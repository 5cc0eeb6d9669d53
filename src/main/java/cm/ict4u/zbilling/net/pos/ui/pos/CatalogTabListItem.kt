/*
 * Draws one catalog list row for an index: the product with its in-cart quantity, then a divider.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight

internal class CatalogTabListItem(
    private val items: List<Any?>,
    private val qtyInCart: Map<String, Int>,
    private val onAdd: (Product) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a Product; uuid lookups below default to 0.
        val product = items[index] as Product
        val qty = qtyInCart[product.uuid] ?: 0
        ProductRow(product = product, inCartQty = qty) { onAdd(product) }
        // The divider is drawn after every row, the last one included.
        HorizontalDivider(color = ZbGreenLight)
    }
}
