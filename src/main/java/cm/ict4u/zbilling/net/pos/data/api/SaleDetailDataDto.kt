/*
 * Serializable wrapper holding one SaleDetailDto under the JSON key sale.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SaleDetailDataDto(
    val sale: SaleDetailDto,
)
