package cm.ict4u.zbilling.net.pos.hardware.printer

/**
 * Printer-agnostic model of a sale receipt.
 */
data class SaleReceipt(
    val companyName: String,
    val shopName: String,
    val terminalName: String?,
    val operatorName: String?,
    /** Identifiant du caissier, affiché à la place d'un nom d'opérateur trop long. */
    val operatorLogin: String? = null,
    val reference: String?,
    val dateLabel: String,
    val lines: List<ReceiptLine>,
    val taxTotal: Double,
    val total: Double,
    /** Montant effectivement encaissé ; l'écart avec [total] est le reliquat à recouvrer */
    val paid: Double,
    val payments: List<ReceiptPayment>,
    val customerName: String? = null,
    /** Date limite de paiement, imprimée s'il reste un montant dû */
    val dueDateLabel: String? = null,
)
