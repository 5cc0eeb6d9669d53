/*
 * Serializable purchase payment request; SerialName maps shopUuid, clientTransactionId and
 * allowNegative to the snake_case keys shop_id, client_transaction_id and allow_negative.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PurchasePaymentRequest(
    @SerialName("shop_id") val shopUuid: String,
    @SerialName("client_transaction_id") val clientTransactionId: String,
    val payments: List<SalePaymentDto>,
    @SerialName("allow_negative") val allowNegative: Boolean? = null
)
