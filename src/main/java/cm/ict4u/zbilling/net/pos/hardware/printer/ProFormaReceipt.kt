package cm.ict4u.zbilling.net.pos.hardware.printer

/**
 * Amounts are stored as given and are not recomputed or checked against lines here.
 */
data class ProFormaReceipt(
    val companyName: String,
    val shopName: String,
    val terminalName: String?,
    val operatorName: String?,
    val operatorLogin: String? = null,
    val reference: String?,
    val dateLabel: String,
    val customerName: String?,
    val lines: List<ReceiptLine>,
    val subtotal: Double,
    val taxTotal: Double,
    val total: Double,
    val withheld: Double,
    val validUntilLabel: String?,
)
