package cm.ict4u.zbilling.net.pos.domain.model

/** Une facture impayée. */
data class UnpaidInvoice(
    val uuid: String,
    val reference: String?,
    val status: String,
    val toPay: Double,
    val paid: Double,
    val remaining: Double,
    val date: String?,
    val dueDate: String?,
    val overdue: Boolean,
    val customerUuid: String?,
    val customerName: String?,
    val subject: String? = null,
)
