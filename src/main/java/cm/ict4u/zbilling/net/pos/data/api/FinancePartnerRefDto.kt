/*
 * Partner reference where only name must be present when deserializing; uuid and phone fall back
 * to null.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinancePartnerRefDto(
    val uuid: String? = null,
    val name: String,
    val phone: String? = null,
)
