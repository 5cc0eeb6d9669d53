/*
 * A key function that returns null for every item it gets.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

internal object CatalogTabGridKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }

}
