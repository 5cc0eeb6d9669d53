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
    currentCartDelegate: State<List<CartItem>>,
    tabDelegate: MutableState<PosTab>,
    showHoldDialogDelegate: MutableState<Boolean>,
    isSyncingDelegate: MutableState<Boolean>,
    syncFailedDelegate: MutableState<Boolean>,
    offlineSalesRepository: OfflineSalesRepository,
    salesRepository: SalesRepository,
    catalogRepository: CatalogRepository,
    sessionUuidDelegate: MutableState<String>
) {
    // The session is refreshed before the action is handled.
    refreshSession(salesRepository, shopUuid, sessionUuidDelegate)
    when (action) {
        // The payment tab opens only when the cart has items; an empty cart still reaches the sync
        // steps below.
        PendingAction.Payment ->
            if (currentCartDelegate.value.isNotEmpty()) tabDelegate.value = PosTab.Payment

        PendingAction.Hold ->
            showHoldDialogDelegate.value = true

        // No UI change here; this action exists only to reach the sync steps.
        PendingAction.SendOfflineSales -> {
        }
    }
    // Every pending action ends with pushing offline sales and a full catalog sync
    offlineSalesRepository.sync(shopUuid)
    catalogRepository.requestFullSync(shopUuid)
    runSync(scope, isSyncingDelegate, catalogRepository, shopUuid, syncFailedDelegate)
}
