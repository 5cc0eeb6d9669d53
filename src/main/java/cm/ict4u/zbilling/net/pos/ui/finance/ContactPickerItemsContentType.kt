package cm.ict4u.zbilling.net.pos.ui.finance

/**
 * Maps an index to its item's content type. Unlike the key adapter, the result may be null.
 */
private class ContactPickerItemsContentType(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
