package cm.ict4u.zbilling.net.pos.hardware.printer

/**
 * quantity is a Double, so fractional quantities fit. lineTotal is supplied, not derived: it is
 * printed as given and is not recomputed from quantity × unitPrice.
 */
data class ReceiptLine(
    val name: String,
    val quantity: Double,
    val unitPrice: Double,
    val lineTotal: Double,
)
