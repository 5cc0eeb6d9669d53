package cm.ict4u.zbilling.net.pos.data.repository

import kotlinx.serialization.Serializable

/**
 * Un article détenu en local, référencé par [pricelistItemUuid].
 */
@Serializable
data class LocalHoldLine(
    val pricelistItemUuid: String,
    val productUuid: String? = null,
    val name: String,
    val quantity: Double,
    val unitPrice: Double,
    val lineTotal: Double,
)
