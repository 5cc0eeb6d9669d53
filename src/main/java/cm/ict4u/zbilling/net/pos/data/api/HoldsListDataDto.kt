/*
 * Serializable wrapper for a list of hold items decoded from a response.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HoldsListDataDto(
    val holds: List<HoldItemDto>,
)
