package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.defaultContentKey

/**
 * Embedded lambda of [MainNavigation]
 */
internal object MainNavigationEntryDefaultKey5 : (Any) -> Any {
    /**
     * Returns defaultContentKey(key), so the entry's content key follows its navigation key.
     */
    override fun invoke(key: Any): Any {
        return defaultContentKey(key)
    }
}
