package cm.ict4u.zbilling.net.pos.domain.model

/** Contexte Finance : permissions, comptes, portefeuilles, destinations et favoris de transfert. */
data class FinanceContext(
    val permissions: FinancePermissions,
    val accounts: List<FinanceAccount>,
    val wallets: List<FinanceWallet>,
    val destinations: List<TransferDestination>,
    val transferFavorites: List<TransferFavorite>
)
