package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Ligne de l'historique des ventes (résumé léger).
 */
data class SaleSummary(
    val uuid: String,
    val reference: String?,
    val status: String,
    val total: Double,
    val paid: Double,
    val date: String?,
    val customerName: String?,
    val itemCount: Int,
    val offlineReference: String? = null,
)
