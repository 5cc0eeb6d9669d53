package cm.ict4u.zbilling.net.pos.domain.model

import kotlinx.serialization.Serializable

/**
 * Paiement suspendu d'une vente offline.
 *
 * [mode] est le mode d'encaissement du paiement, s'il est connu.
 */
@Serializable
data class OfflineSalePayment(
    val accountName: String,
    val mode: String? = null,
    val amount: Double,
)
