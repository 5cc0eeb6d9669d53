/*
 * Holds one sale's detail, decoded with kotlinx.serialization, with SerialName mapping snake_case
 * JSON keys onto camelCase properties and with nested item and payment lists.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults fall back to them when their key is absent from the input, so taxTotal
 * becomes 0.0 and payments becomes an empty list.
 */
@Serializable
data class SaleDetailDto(
	val uuid: String,
	val reference: String?,
	val status: String,
	val total: Double,
	val paid: Double,
	val date: String?,
	@SerialName("customer_name") val customerName: String?,
	@SerialName("tax_total") val taxTotal: Double = 0.0,
	@SerialName("cashier_name") val cashierName: String? = null,
	@SerialName("to_pay") val toPay: Double? = null,
	@SerialName("due_date") val dueDate: String? = null,
	@SerialName("offline_reference") val offlineReference: String? = null,
	val items: List<SaleDetailItemDto>,
	val payments: List<SaleDetailPaymentDto> = emptyList(),
)
