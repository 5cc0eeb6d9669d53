package cm.ict4u.zbilling.net.pos.ui.finance

import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.FinanceAccount
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoice

/**
 * Valeurs saisies dans le formulaire de mouvement.
 */
data class FormDraft(
    val opType: OpType,
    val account: FinanceAccount,
    val label: String,
    val category: String?,
    val partner: Customer?,
    val amount: Long,
    val reference: String,
    val note: String,
    val invoice: UnpaidInvoice?,
)
