package cm.ict4u.zbilling.net.pos.domain.model

/** Libellés + catégories habituelles. */
data class FinanceReasons(
    val labels: List<FinanceLabel> = emptyList(),
    val categories: List<String> = emptyList(),
    val labelCategories: Map<String, String> = emptyMap()
) {
    /** Catégorie habituelle pour un libellé. */
    fun categoryFor(label: String): String? = labelCategories[normalizeLabel(label)]
}
