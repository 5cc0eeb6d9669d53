/*
 * Serializable sale result with its replay flag; both keys are required, since neither has a
 * default.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SaleDataDto(
    val replay: Boolean,
    val sale: SaleResultDto,
)
