package cm.ict4u.zbilling.net.pos.domain.model

/** Opération financière. */
data class FinanceOperation(
    val uuid: String?,
    val localId: String? = null,
    val number: String?,
    val offlineReference: String?,
    val date: String?,
    val kind: OperationKind,
    val opType: OpType,
    val status: String,
    val amount: Double,
    val name: String,
    val category: String?,
    val note: String?,
    val accountName: String?,
    val partnerName: String?,
    val partnerPhone: String? = null,
    val invoiceReference: String? = null,
    val counterpartName: String? = null,
    val createdBy: String? = null,
    val queued: QueuedStatus? = null,
    val lastError: String? = null
) {
    /** true → opération au statut « pending », en attente de validation. */
    val awaitingValidation: Boolean get() = status == "pending"
}
