/*
 * Returns key applied to the item at the given index.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

class CartTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
