package cm.ict4u.zbilling.net.pos.hardware.printer

/**
 * Reçu d'un mouvement de caisse, destiné à l'impression.
 */
data class CashVoucherReceipt(
    val companyName: String,
    val shopName: String,
    val operatorName: String?,
    /** Identifiant de l'opérateur (login). */
    val operatorLogin: String? = null,
    val title: String,
    val number: String?,            // null tant que le numéro n'est pas attribué
    val provisional: Boolean,
    val dateLabel: String,
    val accountName: String?,
    val partnerLabel: String?,      // libellé contextuel de la contrepartie ("Fournisseur")
    val partnerName: String?,
    val label: String,
    val category: String?,
    val invoiceReference: String?,
    val amount: Double,
    /** Bon encore en attente de validation. */
    val awaitingValidation: Boolean,
    val note: String?,
)
