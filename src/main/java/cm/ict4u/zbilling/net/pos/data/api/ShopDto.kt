/*
 * Serializable shop record whose address and project name are optional.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * projectName maps to the JSON key project_name; optional fields default to null.
 */
@Serializable
data class ShopDto(
    val uuid: String,
    val name: String,
    val address: String? = null,
    @SerialName("project_name") val projectName: String? = null,
)
