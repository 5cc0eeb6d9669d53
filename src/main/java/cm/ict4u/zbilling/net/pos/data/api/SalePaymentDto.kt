package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Paiement d'une vente sur un compte. */
@Serializable
data class SalePaymentDto(
    @SerialName("account_uuid") val accountUuid: String,
    val amount: Double,
)
