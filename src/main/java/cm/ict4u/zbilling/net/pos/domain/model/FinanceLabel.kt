package cm.ict4u.zbilling.net.pos.domain.model

/** Un libelle Finance et son groupe. */
data class FinanceLabel(
    val text: String,
    val group: LabelGroup
)
