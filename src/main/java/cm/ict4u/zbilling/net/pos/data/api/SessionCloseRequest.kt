/*
 * Request body naming a shop and session to close; shopUuid is serialized under the key shop_id.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionCloseRequest(
    @SerialName("shop_id")
    val shopUuid: String,
    @SerialName("session_uuid")
    val sessionUuid: String,
)
