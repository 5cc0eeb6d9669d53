/*
 * Decodes the session_uuid key, which must be present and non-null, when closing a session.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionCloseDataDto(
    @SerialName("session_uuid") val sessionUuid: String,
)
