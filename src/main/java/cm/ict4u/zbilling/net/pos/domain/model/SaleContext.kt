/*
 * Pairs company settings with a flag telling whether invoices may be confirmed.
 */
package cm.ict4u.zbilling.net.pos.domain.model

data class SaleContext(
    val company: CompanySettings,
    val canConfirmInvoices: Boolean,
)
