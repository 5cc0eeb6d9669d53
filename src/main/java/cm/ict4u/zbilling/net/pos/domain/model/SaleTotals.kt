package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Totaux de la vente, en montants entiers (arrondis).
 *
 * - [subtotal] : montant HT (somme des lignes).
 * - [vat]      : TVA au taux vatRate des paramètres.
 * - [ir]       : retenue au taux trRate des paramètres.
 * - [retained] : vrai si le client est en mode "retain".
 */
data class SaleTotals(
    val subtotal: Long,
    val vat: Long,
    val ir: Long,
    val retained: Boolean,
) {
    /** HT + TVA, indépendamment du mode du client. */
    val totalTtc: Long get() = subtotal + vat

    /** À encaisser : HT − retenue en mode "retain", sinon le TTC. */
    val toPay: Long get() = if (retained) subtotal - ir else totalTtc
}
