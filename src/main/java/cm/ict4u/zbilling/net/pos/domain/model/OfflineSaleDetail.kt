/*
 * Describes one offline sale as its item lines and payments, plus optional customer, tax and
 * due-date details.
 */
package cm.ict4u.zbilling.net.pos.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input and then take those defaults.
 */
@Serializable
data class OfflineSaleDetail(
    val lines: List<OfflineSaleLine>,
    val payments: List<OfflineSalePayment>,
    val customerName: String? = null,
    val taxTotal: Double = 0.0,
    val dueDate: String? = null
)
