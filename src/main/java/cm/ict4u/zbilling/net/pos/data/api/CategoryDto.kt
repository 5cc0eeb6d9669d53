/*
 * Serializable category with a uuid and a name; neither has a default, so decoding fails if either
 * is missing.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val uuid: String,
    val name: String
)
