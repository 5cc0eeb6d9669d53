/*
 * Turns a list index into a content type by looking up items[index] and applying contentType to
 * that item.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

internal class CatalogTabGridContentType(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any?  {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
