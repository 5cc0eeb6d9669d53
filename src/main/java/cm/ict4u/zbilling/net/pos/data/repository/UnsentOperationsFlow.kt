package cm.ict4u.zbilling.net.pos.data.repository

import cm.ict4u.zbilling.net.pos.data.local.PendingFinanceOpEntity
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Les opérations encore dans la file d'envoi, restreintes à l'utilisateur
 * courant et converties en modèle du domaine.
 */
internal class UnsentOperationsFlow(
    private val source: Flow<List<PendingFinanceOpEntity>>,
    private val repository: FinanceRepository,
) : Flow<List<FinanceOperation>> {
    /**
     * Each collect starts a new collection of the source, and every list is filtered and converted
     * before reaching the collector.
     */
    override suspend fun collect(collector: FlowCollector<List<FinanceOperation>>) {
        source.collect(UnsentOperationsCollector(collector, repository))
    }
}
