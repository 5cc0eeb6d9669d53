/*
 * Turns a per-invoice key function into one taking a list index; an index outside items throws.
 */
package cm.ict4u.zbilling.net.pos.ui.invoices

import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoice

class UnpaidInvoicesScreenKeyFunction(
  private val key: Function1<UnpaidInvoice, Any>,
  private val items: List<UnpaidInvoice>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items[index])
}
