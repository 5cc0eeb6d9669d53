package cm.ict4u.zbilling.net.pos.domain.model

/** Paramètres de l'entreprise : taux et délais. */
data class CompanySettings(
    val vatRate: Double = 0.0,
    val trRate: Double = 0.0,
    // Délai de paiement (jours).
    val paymentTermDays: Int = 0,
    // Validité d'un devis (jours).
    val quoteValidityDays: Int = 0,
)
