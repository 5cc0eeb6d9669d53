package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Résultat de l'encaissement.
 */
data class SaleResult(
    val reference: String?,
    val total: Double,
    val paid: Double,
    val toPay: Double = total,
    val status: String = "paid",
    val dueDate: String? = null,
    val customerName: String?,
    /**
     * `true` lorsque la vente a été validée hors ligne.
     */
    val offline: Boolean = false,
)
