package cm.ict4u.zbilling.net.pos.data.repository

import android.util.Log
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationRequest
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation

/**
 * Appel API d'enregistrement d'une opération financière : envoie la requête,
 * journalise le numéro obtenu et convertit l'opération en modèle du domaine.
 */
internal class RecordFinanceOperationCall(
    private val repository: FinanceRepository,
    private val request: FinanceOperationRequest,
) {
    /**
     * Any exception from the API call reaches the caller, and the log line is written only after a
     * response.
     */
    suspend operator fun invoke(): FinanceOperation {
        val data = repository.api.recordFinanceOperation(request).data
        Log.i("PosApi", "recordFinanceOperation OK — n°=${data.operation.number} replay=${data.replay}")
        return repository.toDomain(data.operation)
    }
}
