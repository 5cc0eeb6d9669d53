/*
 * Pairs a product with a quantity and derives the line's total.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class CartItem(val product: Product, val quantity: Int) {
    /**
     * Recomputed on each read: price 250.0 with quantity 3 gives 750.0.
     */
    val lineTotal: Double get() = product.price * quantity
}
