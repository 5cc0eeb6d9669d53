package cm.ict4u.zbilling.net.pos.domain.model

/** Un compte de destination possible. */
data class TransferDestination(
    val uuid: String,
    val name: String,
    val mode: String?,
    val isWallet: Boolean,
    val balance: Double?, // solde courant
)
