/*
 * Failure response wrapper; both fields have defaults, so an empty JSON object decodes.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val success: Boolean = false,
    val error: ApiErrorDetail? = null,
)
