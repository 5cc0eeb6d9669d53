/*
 * Throws IllegalStateException naming whatever key it gets; it never returns.
 */
package cm.ict4u.zbilling.net.pos

private object UnknownScreenFallback : (Any?) -> Nothing {
    override fun invoke(key: Any?): Nothing =
        throw IllegalStateException("Unknown screen $key")
}
