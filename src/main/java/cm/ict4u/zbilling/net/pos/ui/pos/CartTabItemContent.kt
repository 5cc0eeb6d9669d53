/*
 * Renders one cart row for a lazy list: it looks up the cart item at the index, binds each product
 * callback to that item's product, then draws the line with a divider below.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight

class CartTabItemContent(
    private val items: List<CartItem>,
    private val onIncrement: (Product) -> Unit,
    private val onDecrement: (Product) -> Unit,
    private val onRemove: (Product) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since List.get throws otherwise, so the list's item
        // count has to match this list.
        val cartItem = items[index]
        // Each handler is rebuilt only when its callback or the cart item instance changes, so a
        // tap never acts on an old product.
        val onIncrementItem = remember(onIncrement, cartItem) { { onIncrement(cartItem.product) } }
        val onDecrementItem = remember(onDecrement, cartItem) { { onDecrement(cartItem.product) } }
        val onRemoveItem = remember(onRemove, cartItem) { { onRemove(cartItem.product) } }
        CartLine(cartItem, onIncrementItem, onDecrementItem, onRemoveItem)
        // Every row, the last included, gets a divider.
        HorizontalDivider(color = ZbGreenLight)
    }
}
