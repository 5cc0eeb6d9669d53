package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Solde d'un compte de paiement sur la session (rapport X/Z). */
@Serializable
data class AccountBalanceDto(
    @SerialName("account_uuid") val accountUuid: String?,
    @SerialName("account_name") val accountName: String,
    @SerialName("opening_amount") val openingAmount: Double,
    val sales: Double,
    val withdrawals: Double,
    val mode: String? = null,
    @SerialName("other_in") val otherIn: Double = 0.0,
    @SerialName("other_out") val otherOut: Double = 0.0,
)
