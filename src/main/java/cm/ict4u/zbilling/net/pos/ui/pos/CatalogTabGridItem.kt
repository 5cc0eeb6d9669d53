/*
 * Draws one catalog grid cell for a list index, showing the product with how many of it are
 * already in the cart.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import cm.ict4u.zbilling.net.pos.domain.model.Product

internal class CatalogTabGridItem(
    private val items: List<Any?>,
    private val qtyInCart: Map<String, Int>,
    private val onAdd: (Product) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be a Product, or this cast throws ClassCastException.
        val product = items[index] as Product
        // A product whose uuid is missing from qtyInCart shows 0.
        val qty = qtyInCart[product.uuid] ?: 0
        // Tapping the card passes this same product to onAdd.
        ProductCard(product = product, inCartQty = qty) { onAdd(product) }
    }

}
