/*
 * Holds one hold record with its customer, money totals and line items, decoded by
 * kotlinx.serialization with snake_case JSON keys mapped to camelCase properties.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only uuid has no default, so decoding fails without it; any other absent key becomes null, 0.0,
 * "normal" or an empty item list.
 */
@Serializable
data class HoldDetailDto(
    val uuid: String,
    val reference: String? = null,
    val label: String? = null,
    val date: String? = null,
    @SerialName("valid_until") val validUntil: String? = null,
    @SerialName("customer_uuid") val customerUuid: String? = null,
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("customer_tax_mode") val customerTaxMode: String = "normal",
    val subtotal: Double = 0.0,
    @SerialName("tax_total") val taxTotal: Double = 0.0,
    val total: Double = 0.0,
    @SerialName("to_pay") val toPay: Double = 0.0,
    val items: List<HoldDetailItemDto> = emptyList(),
)
