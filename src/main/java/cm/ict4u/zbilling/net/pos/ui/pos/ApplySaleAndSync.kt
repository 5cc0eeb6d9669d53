/*
 * Records a finished sale against the local catalog, then starts a catalog sync only when the sale
 * was not made offline; sync progress and failure are reported through the two flags passed in.
 */
package cm.ict4u.zbilling.net.pos.ui.pos

import androidx.compose.runtime.MutableState

import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.SaleResult

import kotlinx.coroutines.CoroutineScope

internal suspend fun applySaleAndSync(
    catalogRepository: CatalogRepository,
    shopUuid: String,
    soldItems: List<CartItem>,
    saleResult: SaleResult,
    scope: CoroutineScope,
    isSyncing: MutableState<Boolean>,
    syncFailed: MutableState<Boolean>
) {
    // The sale is applied locally first, even when the sync is skipped.
    catalogRepository.applySale(shopUuid, soldItems)
    if (!saleResult.offline)
        runSync(scope, isSyncing, catalogRepository, shopUuid, syncFailed)
}
