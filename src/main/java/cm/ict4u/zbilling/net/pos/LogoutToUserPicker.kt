/*
 * Logs out, then leaves the shop's user picker as the only navigation entry.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

import cm.ict4u.zbilling.net.pos.data.repository.AuthRepository

private suspend fun logoutToUserPicker(
    authRepository: AuthRepository,
    backStack: NavBackStack<NavKey>,
    key: Dashboard,
) {
    authRepository.logout()
    // Clearing first means back cannot return to the dashboard.
    backStack.clear()
    backStack += PosUserPicker(shopUuid = key.shopUuid, shopName = key.shopName)
}
