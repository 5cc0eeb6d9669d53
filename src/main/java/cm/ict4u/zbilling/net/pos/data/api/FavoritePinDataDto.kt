/*
 * Serializable holder for a single boolean field named pinned.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FavoritePinDataDto(
    val pinned: Boolean
)
