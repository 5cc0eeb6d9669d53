/*
 * Renders one offline sale row in a lazy list. invoke looks up the sale by index, reads the shared
 * sync flag and builds print and retry callbacks that the row fires later. Both callbacks use the
 * constructor's coroutine scope and receive the same message state. A retry asks the repository to
 * retry the sale's rejection and then starts a sync for the shop, in that order within one
 * coroutine.
 */
package cm.ict4u.zbilling.net.pos.ui.offline

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSale
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ligne de vente (Material 3).
 */
class OfflineSalesScreenItemsDefault4(
    private val items: List<OfflineSale>,
    private val currentUserUuid: String?,
    private val scope: CoroutineScope,
    private val companyName: String,
    private val shopName: String,
    private val printerManager: PrinterManager,
    private val offlineSalesRepository: OfflineSalesRepository,
    private val shopUuid: String,
    private val isSyncing: State<Boolean>,
    private val message: MutableState<String?>,
) {
    /**
     * Runs inside a composition for each visible item; index must be a valid position in items, or
     * the lookup throws.
     */
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val sale: OfflineSale = this.items[index]
        // True when no user filter applies or the sale was made by the current user
        val isCurrentUser = currentUserUuid == null || sale.posUserUuid == currentUserUuid
        // Reading the State value during composition subscribes this row to it, so the row
        // recomposes when the sync flag changes.
        val syncing = isSyncing.value
        // Captures this particular sale, so a print always uses the sale that was at index when
        // the lambda was built.
        val onPrint: () -> Unit = { offlineSalesScreenPrint(scope, companyName, shopName, printerManager, message, sale) }
        val onRetry: () -> Unit = {
            scope.launch {
                // The sync below starts only after this call returns; if it throws, the sync is
                // skipped.
                offlineSalesRepository.retryRejection(sale.id)
                // Reuses the shared scope and message state, passing this shop's uuid.
                offlineSalesScreenSyncNow(scope, message, offlineSalesRepository, shopUuid)
            }
        }
        // Only the sale, the two flags and the two callbacks reach the row; the repository and
        // printer stay in this class.
        OfflineSaleRow(sale, isCurrentUser, syncing, onPrint, onRetry)
        // Draws a divider after every row, the last one included; copy(.12f) sets the outline
        // colour's alpha to 12%.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(.12f))
    }
}
