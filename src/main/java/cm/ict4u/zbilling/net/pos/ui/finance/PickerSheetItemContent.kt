package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Unlike contact rows, these rows pass withCode = true and hand back the PickerItem itself.
 */
private class PickerSheetItemContent(private val items: List<PickerItem>, private val onHeaderPick: (PickerItem) -> Unit) {
  @Composable
  public operator fun LazyItemScope.invoke(index: Int) {
    val item = items[index]
    PickerRow(item = item, withCode = true, onClick = {
      onHeaderPick(item)
    })
  }
}
