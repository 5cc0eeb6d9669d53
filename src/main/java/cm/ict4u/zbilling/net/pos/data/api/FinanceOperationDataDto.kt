/*
 * Serializable wrapper pairing a required operation with a replay flag that defaults to false.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceOperationDataDto(
    val replay: Boolean = false,
    val operation: FinanceOperationDto
)
