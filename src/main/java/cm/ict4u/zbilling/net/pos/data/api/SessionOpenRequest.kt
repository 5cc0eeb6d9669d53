/*
 * Serializable request body that opens a session for one shop with its accounts.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * shopUuid uses the JSON key shop_id; note and date default to null.
 */
@Serializable
data class SessionOpenRequest(
    @SerialName("shop_id") val shopUuid: String,
    val accounts: List<SessionOpenAccountDto>,
    val note: String? = null,
    val date: String? = null,
)
