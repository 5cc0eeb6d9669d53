/*
 * Serializable account entry pairing account_uuid with an opening_amount, which is held as a
 * Double rather than a fixed-point type.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionOpenAccountDto(
    @SerialName("account_uuid")
    val accountUuid: String,
    @SerialName("opening_amount")
    val openingAmount: Double,
)
