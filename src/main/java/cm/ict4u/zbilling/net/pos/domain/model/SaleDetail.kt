package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Full detail of one sale. toPay defaults to total, and remaining never goes negative: with toPay
 * 1000 and paid 1200, remaining is 0.
 */
data class SaleDetail(
    val uuid: String,
    val reference: String?,
    val status: String,
    val total: Double,
    val paid: Double,
    val date: String?,
    val customerName: String?,
    val taxTotal: Double,
    val cashierName: String?,
    val lines: List<SaleLine>,
    val payments: List<SalePayment>,
    val toPay: Double = total,
    val dueDate: String? = null,
    /**
     * Référence temporaire si la vente a été validée hors ligne.
     * `null` par défaut.
     */
    val offlineReference: String? = null,
) {
    /** Reste à payer sur la commande (0 si tout réglé). */
    val remaining: Double
        get() = (toPay - paid).coerceAtLeast(0.0)
}
