package cm.ict4u.zbilling.net.pos.domain.model

/** Ligne d'une vente en attente, exposée au domaine. */
data class HeldLine(
    val pricelistItemUuid: String?,
    val name: String,
    val quantity: Double,
    val unitPrice: Double,
    val lineTotal: Double,
)
