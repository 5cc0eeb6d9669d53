/*
 * Serializable payload of sale items plus a nullable customer UUID (JSON key customer_uuid) and
 * label, neither with a default.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HoldResumeDataDto(
    val items: List<SaleItemDto>,
    @SerialName("customer_uuid") val customerUuid: String?,
    val label: String?,
)
