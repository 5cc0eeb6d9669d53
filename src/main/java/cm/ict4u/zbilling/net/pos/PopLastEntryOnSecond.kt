/*
 * Drops the top back-stack entry; an empty stack is left unchanged.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

private suspend fun NavBackStack<NavKey>.popLastEntryOnSecond() {
    removeLastOrNull()
}
