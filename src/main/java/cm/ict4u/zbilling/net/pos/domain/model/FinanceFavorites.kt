package cm.ict4u.zbilling.net.pos.domain.model

/** Les deux listes de favoris, scopees par type d'operation (credit / debit). */
data class FinanceFavorites(
    val credit: List<FinanceFavorite> = emptyList(),
    val debit: List<FinanceFavorite> = emptyList()
) {
    /**
     * Any type other than OpType.Credit gets the debit list.
     */
    fun of(type: OpType): List<FinanceFavorite> = if (type == OpType.Credit) credit else debit
}
