package cm.ict4u.zbilling.net.pos.domain.model

/** Sens d'une opération : crédit = entrée de trésorerie, débit = sortie. */
enum class OpType(val api: String) {
    /**
     * of() compares with case-sensitive equality, so "DEBIT" or "Debit" becomes Credit.
     */
    Credit("credit"),
    Debit("debit");

    companion object {
        /** Seule la valeur api de [Debit] donne un débit ; toute autre valeur (ou null) donne un crédit. */
        fun of(value: String?): OpType = if (value == Debit.api) Debit else Credit
    }
}
