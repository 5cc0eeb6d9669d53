package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Solde d'un compte de caisse pour une session : montant d'ouverture,
 * ventes associées et prélèvements. Le solde théorique =
 * ouverture + ventes + autres entrées − prélèvements − autres sorties.
 */
data class AccountBalance(
    val accountUuid: String?,
    val accountName: String,
    val openingAmount: Double,
    val sales: Double,
    val withdrawals: Double,
    val mode: String? = null,
    val otherIn: Double = 0.0,   // autres entrées
    val otherOut: Double = 0.0,  // autres sorties
) {
    /**
     * Recomputed on every read, and mode plays no part. Example: 100 + 50 + 10 − 30 − 5 = 125.
     */
    val expected: Double get() = openingAmount + sales + otherIn - withdrawals - otherOut
}
