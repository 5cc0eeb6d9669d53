/*
 * Carries out a pending till action. It first refreshes the session id, then opens the payment tab
 * for Payment or shows the hold dialog for Hold. SendOfflineSales has no step of its own. After
 * the when, every action runs the same offline-sales push and sync steps, which update isSyncing
 * and syncFailed.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.CartItem

import kotlinx.coroutines.CoroutineScope

internal suspend fun handlePendingAction(
    action: PendingAction,
    shopUuid: String,
    scope: CoroutineScope,
    currentCart: State<List<CartItem>>,
    tab: MutableState<PosTab>,
    showHoldDialog: MutableState<Boolean>,
    isSyncing: MutableState<Boolean>,
    syncFailed: MutableState<Boolean>,
    offlineSalesRepository: OfflineSalesRepository,
    salesRepository: SalesRepository,
    catalogRepository: CatalogRepository,
    sessionUuid: MutableState<String>
) {
    refreshSession(salesRepository, shopUuid, sessionUuid)
    when (action) {
        // With an empty cart the tab stays unchanged, but the shared sync steps below still run.
        PendingAction.Payment ->
            if (currentCart.value.isNotEmpty()) tab.value = PosTab.Payment

        PendingAction.Hold ->
            showHoldDialog.value = true

        PendingAction.SendOfflineSales -> {
        }
    }
    // Every pending action ends with pushing offline sales and a full catalog sync
    offlineSalesRepository.sync(shopUuid)
    catalogRepository.requestFullSync(shopUuid)
    runSync(scope, isSyncing, catalogRepository, shopUuid, syncFailed)
}
