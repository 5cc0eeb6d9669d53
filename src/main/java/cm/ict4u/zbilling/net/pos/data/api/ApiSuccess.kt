/*
 * Generic response wrapper pairing a success flag with payload `data`; neither has a default.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiSuccess<T>(
    val success: Boolean,
    val data: T,
)
