/*
 * Holds one item of an offline sale: its name, quantity, unit price and stored line total.
 */
package cm.ict4u.zbilling.net.pos.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class OfflineSaleLine(
    val name: String,
    val quantity: Double,
    val unitPrice: Double,
    val lineTotal: Double
)
