/*
 * Serializable request body sending a list of payments for a shop under a client transaction ID.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps these properties to the snake_case keys shop_id and client_transaction_id.
 */
@Serializable
data class InvoicePaymentRequest(
    @SerialName("shop_id") val shopUuid: String,
    @SerialName("client_transaction_id") val clientTransactionId: String,
    val payments: List<SalePaymentDto>,
)
