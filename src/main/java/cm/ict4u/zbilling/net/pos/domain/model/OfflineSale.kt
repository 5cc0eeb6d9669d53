package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Vente encaissée hors-ligne, détenue localement.
 */
data class OfflineSale(
    val id: String,
    val offlineNumber: String,
    val posUserUuid: String,
    val cashierName: String,
    val createdAt: Long,
    val total: Double,
    val toPay: Double,
    val paid: Double,
    val status: OfflineSaleStatus,
    val detail: OfflineSaleDetail,
    val serverReference: String? = null,
    val lastError: String? = null,
    val retryable: Boolean = true,
    /** Note libre saisie par le caissier. */
    val note: String? = null,
)
