/*
 * Serializable wrapper that nests one HoldDetailDto under a "hold" JSON field.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HoldDetailDataDto(
    val hold: HoldDetailDto
)
