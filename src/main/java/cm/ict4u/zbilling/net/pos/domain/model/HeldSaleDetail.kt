package cm.ict4u.zbilling.net.pos.domain.model

/** Détail d'une vente en attente, exposé au domaine. */
data class HeldSaleDetail(
    val ref: HeldSaleRef,
    val date: String?,
    val customer: Customer?,
    val subtotal: Double,
    val taxTotal: Double,
    val total: Double,
    val toPay: Double,
    val lines: List<HeldLine>,
)
