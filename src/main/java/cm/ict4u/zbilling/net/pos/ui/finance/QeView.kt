package cm.ict4u.zbilling.net.pos.ui.finance

import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.FinanceAccount
import cm.ict4u.zbilling.net.pos.domain.model.FinanceFavorite
import cm.ict4u.zbilling.net.pos.domain.model.FinanceWallet
import cm.ict4u.zbilling.net.pos.domain.model.WalletScenario

/**
 * The sub-screens the host can show; each variant carries the data it needs.
 */
internal sealed interface QeView {
    /**
     * Home carries no data, so one shared instance serves every return to it.
     */
    data object Home : QeView

    data class Form(val prefill: FormPrefill) : QeView

    /**
     * All three values are non-null, so they must be resolved before this view is built.
     */
    data class Amount(
        val favorite: FinanceFavorite,
        val account: FinanceAccount,
        val partner: Customer,
    ) : QeView

    /** Source and destination wallet UUIDs and the last amount are all optional. */
    data class TransferForm(val srcUuid: String?, val dstUuid: String?, val lastAmount: Long?) : QeView

    data class WalletForm(val wallet: FinanceWallet, val scenario: WalletScenario) : QeView

    data class WalletActions(val wallet: FinanceWallet) : QeView
}
