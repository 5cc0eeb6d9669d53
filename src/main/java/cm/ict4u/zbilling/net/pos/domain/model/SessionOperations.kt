package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Opérations (encaissements/décaissements/transferts) d'une session, avec leurs totaux.
 */
data class SessionOperations(
    val operations: List<FinanceOperation>,
    val income: Double,
    val expenses: Double,
    val transfersOut: Double,
    val transfersIn: Double,
    /** Vrai si les opérations viennent du serveur. */
    val fromServer: Boolean,
)
