/*
 * Holds the list of sales decoded from a response payload by kotlinx.serialization.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SalesListDataDto(
    val sales: List<SaleListItemDto>,
)
