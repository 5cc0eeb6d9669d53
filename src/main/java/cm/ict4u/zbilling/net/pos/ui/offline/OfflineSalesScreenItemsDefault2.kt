/*
 * Maps a list index to key(items[index]); an index outside items throws.
 */
package cm.ict4u.zbilling.net.pos.ui.offline

class OfflineSalesScreenItemsDefault2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
