/*
 * Holds credit and debit favorite lists; a key missing from the input decodes as an empty list.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceFavoriteGroupsDto(
    val credit: List<FinanceFavoriteDto> = emptyList(),
    val debit: List<FinanceFavoriteDto> = emptyList(),
)
