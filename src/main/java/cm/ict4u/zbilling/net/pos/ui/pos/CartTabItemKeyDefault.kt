/*
 * Returns null as the key for any item passed in.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

object CartTabItemKeyDefault : Function1<Any, Any?> {

    override fun invoke(item: Any): Nothing? = null
}
