package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

/** Remove the current entry, if any. */
private suspend fun NavBackStack<NavKey>.popLastEntryOnFirst() {
    // Does nothing on an empty stack, so an extra back never throws.
    removeLastOrNull()
}
