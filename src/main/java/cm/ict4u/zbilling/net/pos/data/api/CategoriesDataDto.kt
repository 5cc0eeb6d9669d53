/*
 * Wraps a list of CategoryDto read from or written to a serialized "categories" field.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CategoriesDataDto(
    val categories: List<CategoryDto>
)
