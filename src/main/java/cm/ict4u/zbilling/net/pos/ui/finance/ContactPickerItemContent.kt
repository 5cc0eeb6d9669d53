package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cm.ict4u.zbilling.net.pos.domain.model.Customer

/**
 * Draws one customer row. It shows uuid, fullname and phone, but a click hands back the whole
 * Customer.
 */
private class ContactPickerItemContent(private val items: List<Customer>, private val onPickCustomer: (Customer) -> Unit) {
  @Composable
  public operator fun LazyItemScope.invoke(index: Int) {
    val c = items[index]
    PickerRow(item = PickerItem(c.uuid, c.fullname, c.phone), onClick = {
      onPickCustomer(c)
    })
  }
}
