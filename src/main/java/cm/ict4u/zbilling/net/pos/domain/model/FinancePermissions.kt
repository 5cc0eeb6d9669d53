package cm.ict4u.zbilling.net.pos.domain.model

/** Permissions de trésorerie, toutes accordées par défaut. */
data class FinancePermissions(
    val canRecord: Boolean = true,
    val canTransfer: Boolean = true,
    val canUseWallets: Boolean = true,
    val canPaySupplierInvoices: Boolean = true
)
