/*
 * A function object that ignores its argument and always returns null.
 */
package cm.ict4u.zbilling.net.pos.ui.offline

object OfflineSalesScreenItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
