/*
 * Holds one finance favorite as exchanged in JSON, mapping snake_case keys onto these properties.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without op_type, name, account_uuid or account_name; other missing keys take
 * their defaults.
 */
@Serializable
data class FinanceFavoriteDto(
    @SerialName("op_type") val opType: String,
    val name: String,
    val category: String? = null,
    @SerialName("account_uuid") val accountUuid: String,
    @SerialName("account_name") val accountName: String,
    @SerialName("partner_uuid") val partnerUuid: String? = null,
    @SerialName("partner_name") val partnerName: String? = null,
    val pinned: Boolean = false,
    val count: Int? = null,
)
