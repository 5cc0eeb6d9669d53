/*
 * Receives each entity list from upstream and emits one mapped list downstream, keeping its size
 * and order.
 */
package cm.ict4u.zbilling.net.pos.data.repository

import cm.ict4u.zbilling.net.pos.data.local.PendingSaleEntity
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSale
import kotlinx.coroutines.flow.FlowCollector

internal class SalesFlowCollector(
    private val collector: FlowCollector<List<OfflineSale>>,
    private val repository: OfflineSalesRepository,
) : FlowCollector<List<PendingSaleEntity>> {
    override suspend fun emit(value: List<PendingSaleEntity>) {
        // An empty list is emitted as an empty list rather than skipped.
        collector.emit(value.map { repository.toDomain(it) })
    }
}
