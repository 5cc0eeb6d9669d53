package cm.ict4u.zbilling.net.pos.domain.model

/** Ventilation des encaissements par compte. */
data class PaymentBreakdown(
    val accountUuid: String?,
    val accountName: String,
    val total: Double,
    val count: Int,
    /** Mode d'encaissement, s'il est connu. */
    val mode: String? = null,
)
