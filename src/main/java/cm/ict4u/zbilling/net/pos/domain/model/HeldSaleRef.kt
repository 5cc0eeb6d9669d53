package cm.ict4u.zbilling.net.pos.domain.model

/** Référence d'une vente en attente, exposée au domaine. */
data class HeldSaleRef(
    val uuid: String,
    val reference: String?,
    val label: String?,
    val validUntil: String?,
)
