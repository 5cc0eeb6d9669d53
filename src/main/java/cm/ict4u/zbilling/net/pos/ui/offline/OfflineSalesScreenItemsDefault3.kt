/*
 * Maps a list index to contentType(items[index]), which may be null.
 */
package cm.ict4u.zbilling.net.pos.ui.offline

class OfflineSalesScreenItemsDefault3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
