package cm.ict4u.zbilling.net.pos.ui.finance

import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation

/** Rejette l'opération si elle possède un identifiant local. */
suspend fun discardOperation(op: FinanceOperation, financeRepository: FinanceRepository) {
    // Operations without a localId are left alone; the repository is never called.
    op.localId?.let { financeRepository.discard(it) }
}
