/*
 * Serializable request body carrying a shop identifier and sale items, with customer UUID and
 * label optional.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * shopUuid goes under the JSON key shop_id; the optional fields default to null.
 */
@Serializable
data class HoldUpdateRequest(
    @SerialName("shop_id") val shopUuid: String,
    val items: List<SaleItemDto>,
    @SerialName("customer_uuid") val customerUuid: String? = null,
    val label: String? = null,
)
