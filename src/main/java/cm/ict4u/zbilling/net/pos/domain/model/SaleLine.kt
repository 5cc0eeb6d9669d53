/*
 * Holds one item row of a sale with quantity, unit price and stored total.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class SaleLine(
    val name: String,
    val quantity: Double,
    val unitPrice: Double,
    val lineTotal: Double,
)
