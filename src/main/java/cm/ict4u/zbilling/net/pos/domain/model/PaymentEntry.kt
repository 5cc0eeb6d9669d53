package cm.ict4u.zbilling.net.pos.domain.model

/** Un paiement ventilé sur un compte de la société. */
data class PaymentEntry(
    val accountUuid: String,
    val accountName: String,
    /** Montant affecté à ce compte. */
    val amount: Double,
    /** Montant remis par le client sur ce compte ; par défaut [amount]. */
    val tendered: Double = amount,
    /** Mode réellement utilisé pour ce paiement, s'il est connu. */
    val mode: String? = null,
)
