package cm.ict4u.zbilling.net.pos.ui.holds

/** Default content type of a hold list item: none. */
object NoHoldItemKey : (Any?) -> Nothing? {

    /**
     * Always returns null, whatever item it is given.
     */
    override fun invoke(item: Any?): Nothing? = null
}
