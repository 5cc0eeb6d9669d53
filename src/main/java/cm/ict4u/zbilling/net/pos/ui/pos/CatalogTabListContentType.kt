/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package cm.ict4u.zbilling.net.pos.ui.pos

internal class CatalogTabListContentType(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
