package cm.ict4u.zbilling.net.pos.ui.finance

/**
 * Maps a list index to the key of the item there. An index outside items throws.
 */
private class ContactPickerItemsKey(private val key: (item: Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
  public override operator fun invoke(index: Int): Any = key(items[index])
}
