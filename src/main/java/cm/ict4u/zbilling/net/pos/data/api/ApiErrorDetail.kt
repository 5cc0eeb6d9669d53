/*
 * Serializable error detail; decoding fails unless both code and message are present.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDetail(
    val code: String,
    val message: String,
)
