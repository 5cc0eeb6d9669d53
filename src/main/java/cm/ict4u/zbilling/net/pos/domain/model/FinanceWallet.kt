package cm.ict4u.zbilling.net.pos.domain.model

/** Portefeuille de paiement. */
data class FinanceWallet(
    val uuid: String,
    val name: String,
    val balance: Double
)
