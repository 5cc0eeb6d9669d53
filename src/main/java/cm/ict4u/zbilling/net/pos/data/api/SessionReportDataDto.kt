/*
 * Holds one session report decoded from JSON, mapping snake_case keys to properties through
 * kotlinx.serialization and nesting lists of payment breakdowns and account balances.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the four credit and debt fields have defaults, so under default Json settings they may be
 * missing and read as zero, while every other key, nullable ones included, must be present or
 * decoding throws.
 */
@Serializable
data class SessionReportDataDto(
    @SerialName("session_uuid")
    val sessionUuid: String,
    @SerialName("session_reference")
    val sessionReference: String?,
    val status: String,
    @SerialName("credit_count")
    val creditCount: Int = 0,
    @SerialName("credit_total")
    val creditTotal: Double = 0.0,
    @SerialName("debt_collected_count")
    val debtCollectedCount: Int = 0,
    @SerialName("debt_collected_total")
    val debtCollectedTotal: Double = 0.0,
    @SerialName("shop_name")
    val shopName: String,
    @SerialName("cashier_name")
    val cashierName: String?,
    @SerialName("start_date")
    val startDate: String?,
    @SerialName("end_date")
    val endDate: String?,
    @SerialName("sales_count")
    val salesCount: Int,
    @SerialName("total_sales")
    val totalSales: Double,
    @SerialName("payment_breakdown")
    val paymentBreakdown: List<PaymentBreakdownDto>,
    val balances: List<AccountBalanceDto>
)
