/*
 * Returns null for every item it is given, whatever its value.
 */
package cm.ict4u.zbilling.net.pos.ui.invoices

object UnpaidInvoicesScreenNullKey : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? {
    return null
  }
}
