/*
 * Describes one sold line for kotlinx serialization, mapping three Kotlin property names to
 * snake_case JSON keys while qty keeps its own name.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires pricelist_item_uuid and qty; a missing product_uuid or unit_price becomes null
 * through its default.
 */
@Serializable
data class SaleItemDto(
    @SerialName("pricelist_item_uuid")
    val pricelistItemUuid: String,
    val qty: Double,
    @SerialName("product_uuid")
    val productUuid: String? = null,
    @SerialName("unit_price")
    val unitPrice: Double? = null,
)
