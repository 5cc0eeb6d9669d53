package cm.ict4u.zbilling.net.pos.ui.finance

/**
 * Maps an index to its item's key. An index past the end of items throws.
 */
private class PickerSheetItemsKey(private val key: (item: Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  public override operator fun invoke(index: Int): Any = key(items[index])
}
