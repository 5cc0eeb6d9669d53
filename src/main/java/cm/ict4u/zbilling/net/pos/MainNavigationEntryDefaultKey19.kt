package cm.ict4u.zbilling.net.pos

/**
 * Embedded lambda of [MainNavigation]
 */
internal object MainNavigationEntryDefaultKey19 : (Any) -> Any {
    /**
     * Returns key.toString(), navigation3's default content key, so the entry's content key follows its navigation key.
     */
    override fun invoke(key: Any): Any {
        return key.toString()
    }
}
