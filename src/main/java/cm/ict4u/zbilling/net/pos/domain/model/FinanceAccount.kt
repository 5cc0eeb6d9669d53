package cm.ict4u.zbilling.net.pos.domain.model

/** Compte de finance. */
data class FinanceAccount(
    val uuid: String,
    val name: String,
    val mode: String,
    val balance: Double,
    val isOwner: Boolean,
    val allowNegativeBalance: Boolean,
    val canRecord: Boolean = true
)
