/*
 * Turns a grid index into an item key by applying key to items[index].
 */
package cm.ict4u.zbilling.net.pos.ui.pos

internal class CatalogTabGridKey(private val key: (item: Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
