/*
 * Wraps contact search results, and an absent contacts key decodes as an empty list.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ContactsSearchDataDto(
    val contacts: List<ContactDto> = emptyList()
)
