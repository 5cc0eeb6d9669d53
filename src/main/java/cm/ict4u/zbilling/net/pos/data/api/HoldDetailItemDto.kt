package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ligne d'une facture en attente. */
@Serializable
data class HoldDetailItemDto(
    @SerialName("pricelist_item_uuid") val pricelistItemUuid: String? = null,
    val name: String,
    val qty: Double,
    @SerialName("unit_price") val unitPrice: Double,
    @SerialName("line_total") val lineTotal: Double,
)
