package cm.ict4u.zbilling.net.pos.domain.model

/** Un favori d'operation Finance. */
data class FinanceFavorite(
    val opType: OpType,
    val name: String,
    val category: String?,
    val accountUuid: String,
    val accountName: String,
    val partnerUuid: String?,
    val partnerName: String?,
    val pinned: Boolean,
    val count: Int?
)
