/*
 * Records one payment on a sale: the account name, an optional mode and the amount.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class SalePayment(
    val accountName: String,
    val mode: String?,
    val amount: Double,
)
