/*
 * Carries one account's payment total and count, decoded from snake_case JSON keys.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentBreakdownDto(
    @SerialName("account_uuid") val accountUuid: String?,
    @SerialName("account_name") val accountName: String,
    val total: Double,
    val count: Int,
    val mode: String? = null,
)
