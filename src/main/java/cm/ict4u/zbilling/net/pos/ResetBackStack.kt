/*
 * Replaces the whole back stack so the given key becomes its only entry.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

private suspend fun resetBackStack(backStack: NavBackStack<NavKey>, initialKey: NavKey) {
    backStack.clear()
    backStack += initialKey
}
