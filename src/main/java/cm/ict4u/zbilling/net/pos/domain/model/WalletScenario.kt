package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Les 4 scénarios d'ajustement de caisse.
 *
 * [api]  : identifiant technique du scénario.
 * [label]: libellé CTA court (bouton).
 * [subtitle] : description rédigée à la 2ᵉ personne ; `{name}` est
 *              remplacé par le client/fournisseur lié.
 * [realDirection] : sens réel du flux d'argent.
 */
enum class WalletScenario(
    val api: String,
    val label: String,
    val subtitle: String,
    val realDirection: OpType,
) {
    /**
     * Client rows and supplier rows each have one Credit and one Debit; use realDirection, not
     * label, for the cash flow direction.
     */
    ClientDeposit("client_deposit", "Dépôt", "{name} vous verse de l'argent", OpType.Credit),
    ClientRefund("client_refund", "Retrait", "{name} reprend son argent", OpType.Debit),
    SupplierAdvance("supplier_advance", "Payer", "Vous versez de l'argent à {name}", OpType.Debit),
    SupplierRefund("supplier_refund", "Restituer", "{name} vous rend une avance", OpType.Credit),
}
