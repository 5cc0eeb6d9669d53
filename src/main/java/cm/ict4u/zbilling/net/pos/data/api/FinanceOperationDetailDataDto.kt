/*
 * Serializable wrapper holding one FinanceOperationDto under the JSON key operation.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceOperationDetailDataDto(
    val operation: FinanceOperationDto,
)
