package cm.ict4u.zbilling.net.pos.hardware.printer

/**
 * Amounts are stored as given and are not recomputed or checked against lines here.
 */
data class ProFormaReceipt(
    val companyName: String,
    val shopName: String,
    val terminalName: String?,
    val operatorName: String?,
    /** Identifiant du caissier, affiché à la place d'un nom d'opérateur trop long. */
    val operatorLogin: String? = null,
    val reference: String?,
    val dateLabel: String,
    val customerName: String?,
    val lines: List<ReceiptLine>,
    val subtotal: Double,
    val taxTotal: Double,
    val total: Double,
    /** Montant retenu (IR), 0 si aucun */
    val withheld: Double,
    /** Date limite de validité du document */
    val validUntilLabel: String?,
)
