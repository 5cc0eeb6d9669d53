/*
 * Decodes a JSON object whose pos_users array holds the POS user records.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PosUsersDataDto(
    @SerialName("pos_users") val posUsers: List<PosUserDto>
)
