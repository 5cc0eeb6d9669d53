/*
 * Turns a per-invoice content-type function into one taking a list index, by reading items at that
 * index.
 */
package cm.ict4u.zbilling.net.pos.ui.invoices

import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoice

class UnpaidInvoicesScreenContentTypeFunction(
  private val contentType: Function1<UnpaidInvoice, Any?>,
  private val items: List<UnpaidInvoice>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
