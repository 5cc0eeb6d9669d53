package cm.ict4u.zbilling.net.pos.ui.holds

/** Maps a list index to the key of the item at that index. */
class HoldItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    /**
     * An index outside items throws; key receives the raw, possibly null item.
     */
    override fun invoke(index: Int) = key(items[index])

}
