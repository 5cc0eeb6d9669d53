package cm.ict4u.zbilling.net.pos.hardware.printer

/**
 * Printer-agnostic model of a sale receipt.
 */
data class SaleReceipt(
    val companyName: String,
    val shopName: String,
    val terminalName: String?,
    val operatorName: String?,
    val operatorLogin: String? = null,
    val reference: String?,
    val dateLabel: String,
    val lines: List<ReceiptLine>,
    val taxTotal: Double,
    val total: Double,
    val paid: Double,
    val payments: List<ReceiptPayment>,
    val customerName: String? = null,
    val dueDateLabel: String? = null,
)
