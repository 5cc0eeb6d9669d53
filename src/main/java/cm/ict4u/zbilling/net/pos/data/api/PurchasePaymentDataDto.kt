/*
 * Serializable payment result: a replay flag, an optional invoice and a list of operations, which
 * default to false, null and empty when absent.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PurchasePaymentDataDto(
    val replay: Boolean = false,

    val invoice: SaleResultDto? = null,

    val operations: List<FinanceOperationDto> = emptyList()
)
