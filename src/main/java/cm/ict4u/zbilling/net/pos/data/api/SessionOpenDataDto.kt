/*
 * Serializable wrapper for a single session_uuid string; decoding fails when that key is missing
 * because the field has no default.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionOpenDataDto(
    @SerialName("session_uuid")
    val sessionUuid: String,
)
