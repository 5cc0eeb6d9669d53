/*
 * Decodes a session check result from snake_case JSON keys; session_uuid may be null or absent
 * from the data.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionCheckDataDto(
    @SerialName("has_open_session") val hasOpenSession: Boolean,
    @SerialName("session_uuid") val sessionUuid: String?,
)
