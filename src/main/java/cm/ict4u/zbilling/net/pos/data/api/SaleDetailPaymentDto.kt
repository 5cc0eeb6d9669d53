package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Paiement enregistré sur une vente. */
@Serializable
data class SaleDetailPaymentDto(
    @SerialName("account_name") val accountName: String,
    val mode: String? = null,
    val amount: Double,
)
