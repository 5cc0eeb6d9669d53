/*
 * Defines a kotlinx-serializable request body that maps Kotlin properties to snake_case JSON keys,
 * with category and partner left optional.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * shopUuid is serialized under the key shop_id, while name and category, having no SerialName,
 * keep their property names as keys.
 */
@Serializable
data class FavoritePinRequest(
    @SerialName("shop_id") val shopUuid: String,
    @SerialName("account_uuid") val accountUuid: String,
    @SerialName("op_type") val opType: String,
    val name: String,
    val category: String? = null,
    @SerialName("partner_uuid") val partnerUuid: String? = null,
)
