/*
 * Pairs a payment amount with an optional mode string.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer

data class ReceiptPayment(
    val mode: String?,
    val amount: Double,
)
