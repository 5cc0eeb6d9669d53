/*
 * Wraps the groups under a favorites key; if that key is absent, both lists decode empty.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceFavoritesDataDto(
    val favorites: FinanceFavoriteGroupsDto = FinanceFavoriteGroupsDto(),
)
