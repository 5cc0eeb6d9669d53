package cm.ict4u.zbilling.net.pos.ui.invoices

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoice
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight

// One list entry: the invoice row followed by a divider; paying marks the invoice as the one being paid.
class UnpaidInvoicesScreenItemContent(
  private val items: List<UnpaidInvoice>,
  private val payingState: MutableState<UnpaidInvoice?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val invoice: UnpaidInvoice = items[index]
    // The pay lambda keeps this row's invoice, so tapping pay sets the shared state to exactly it.
    InvoiceRow(
      invoice = invoice,
      onPay = { payingState.value = invoice },
    )
    // Drawn after every row, including the last.
    HorizontalDivider(color = ZbGreenLight)
  }
}
