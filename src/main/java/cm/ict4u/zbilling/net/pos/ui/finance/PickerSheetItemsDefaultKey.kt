package cm.ict4u.zbilling.net.pos.ui.finance

/**
 * Like the contact picker default, this gives no key for any item.
 */
private val PickerSheetItemsDefaultKey = { item: Any? -> null }
