/*
 * Asks for a full catalog sync of the session's shop, then resets navigation so home is the sole
 * entry.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository

private suspend fun syncAndOpenHome(
    catalogRepository: CatalogRepository,
    key: SessionOpen,
    backStack: NavBackStack<NavKey>,
) {
    catalogRepository.requestFullSync(key.shopUuid)
    backStack.clear()
    backStack += PosHome
}
