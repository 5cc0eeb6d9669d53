/*
 * Turns each emitted list of pending finance operation rows into domain operations for the
 * downstream collector. It keeps only the rows whose posUserUuid equals the repository's userKey.
 */
package cm.ict4u.zbilling.net.pos.data.repository

import cm.ict4u.zbilling.net.pos.data.local.PendingFinanceOpEntity
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import kotlinx.coroutines.flow.FlowCollector

internal class UnsentOperationsCollector<T>(
    private val downstream: FlowCollector<List<FinanceOperation>>,
    private val repository: FinanceRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val rows = value as List<PendingFinanceOpEntity>
        // This is checked again on every emission, so rows for other users never reach the
        // downstream collector.
        val mine = rows.filter { it.posUserUuid == repository.userKey }
        downstream.emit(mine.map { repository.toDomain(it) })
    }
}
