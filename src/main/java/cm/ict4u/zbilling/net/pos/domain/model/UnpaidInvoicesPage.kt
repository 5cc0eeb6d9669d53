/*
 * Pairs one page of unpaid invoices with a flag saying whether more remain.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class UnpaidInvoicesPage(
    val invoices: List<UnpaidInvoice>,
    val hasMore: Boolean,
)
