/*
 * Exposes a flow of pending sale entities as a flow of domain sales. Each collect subscribes to
 * the upstream flow anew through a SalesFlowCollector, which maps every list through the
 * repository.
 */
package cm.ict4u.zbilling.net.pos.data.repository

import cm.ict4u.zbilling.net.pos.data.local.PendingSaleEntity
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SalesFlow(
    private val flow: Flow<List<PendingSaleEntity>>,
    private val repository: OfflineSalesRepository,
) : Flow<List<OfflineSale>> {
    // Convertit chaque liste d'entités en ventes du domaine.
    override suspend fun collect(collector: FlowCollector<List<OfflineSale>>) {
        flow.collect(SalesFlowCollector(collector, repository))
    }
}
