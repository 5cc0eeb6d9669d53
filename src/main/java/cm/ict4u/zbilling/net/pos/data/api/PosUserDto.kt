/*
 * Holds one POS user decoded from JSON; role and photo_url may be absent and then default to null.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PosUserDto(
    val uuid: String,
    val fullname: String,
    val role: String? = null,
    @SerialName("photo_url") val photoUrl: String? = null,
)
