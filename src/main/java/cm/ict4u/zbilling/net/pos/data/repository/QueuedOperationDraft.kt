package cm.ict4u.zbilling.net.pos.data.repository

import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationRequest

/**
 * Opération de finance en file d'attente, avec les noms du compte et du partenaire.
 */
data class QueuedOperationDraft(
    val request: FinanceOperationRequest,
    val accountName: String,
    val partnerName: String?,
)
