/*
 * Describes a point-of-sale sale sent as JSON: shop, client transaction id, items and payments,
 * plus optional customer, credit, hold, offline and rate details.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName sets the JSON key, so shopUuid is written as "shop_id". Optional fields default to
 * null; with kotlinx Json's default settings, a field left at its default is omitted from the
 * output.
 */
@Serializable
data class SaleRequest(
    @SerialName("shop_id")
    val shopUuid: String,
    @SerialName("client_transaction_id")
    val clientTransactionId: String,
    val items: List<SaleItemDto>,
    val payments: List<SalePaymentDto>,
    @SerialName("customer_uuid")
    val customerUuid: String? = null,
    val date: String? = null,
    val reference: String? = null,
    val credit: Boolean? = null,
    @SerialName("due_date")
    val dueDate: String? = null,
    @SerialName("hold_uuid")
    val holdUuid: String? = null,
    val offline: Boolean? = null,
    @SerialName("offline_reference")
    val offlineReference: String? = null,
    @SerialName("vat_rate")
    val vatRate: Double? = null,
    @SerialName("tr_rate")
    val trRate: Double? = null,
)
