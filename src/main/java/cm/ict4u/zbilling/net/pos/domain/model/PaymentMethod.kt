package cm.ict4u.zbilling.net.pos.domain.model

/** Compte de paiement, avec son solde. */
data class PaymentMethod(
    val uuid: String,
    val name: String,
    val mode: String,
    val balance: Double,
)
