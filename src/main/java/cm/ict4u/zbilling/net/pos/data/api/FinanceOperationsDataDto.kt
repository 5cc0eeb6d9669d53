/*
 * Groups finance operations with their totals; missing fields deserialize to an empty list and
 * default-constructed totals.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceOperationsDataDto(
    val operations: List<FinanceOperationDto> = emptyList(),
    val totals: FinanceTotalsDto = FinanceTotalsDto(),
)
