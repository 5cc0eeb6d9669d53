package cm.ict4u.zbilling.net.pos.ui.holds

/** Maps a list index to the content type of the item at that index. */
class HoldItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    /**
     * An index outside items throws; contentType receives the raw, possibly null item.
     */
    override fun invoke(index: Int) = contentType(items.get(index))
}
