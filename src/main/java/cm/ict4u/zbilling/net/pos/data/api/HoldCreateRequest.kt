/*
 * Request body for creating a hold: a shop's sale items plus an optional customer, label and
 * client transaction id.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property shopUuid is serialized under the key "shop_id", so renaming it in Kotlin leaves the
 * JSON unchanged.
 */
@Serializable
data class HoldCreateRequest(
    @SerialName("shop_id") val shopUuid: String,
    val items: List<SaleItemDto>,
    @SerialName("customer_uuid") val customerUuid: String? = null,
    val label: String? = null,
    @SerialName("client_transaction_id") val clientTransactionId: String? = null,
)
