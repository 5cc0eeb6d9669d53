package cm.ict4u.zbilling.net.pos.ui.finance

/**
 * Gives no key for any item, whatever its value.
 */
private val ContactPickerItemsDefaultKey = { item: Any? -> null }
