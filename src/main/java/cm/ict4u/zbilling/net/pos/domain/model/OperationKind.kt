/*
 * Classifies an operation into six kinds, resolved by of from a server string and an OpType.
 */
package cm.ict4u.zbilling.net.pos.domain.model

enum class OperationKind {
    /**
     * Only exact server strings yield transfers, Wallet or InvoicePayment; the fallback never
     * does.
     */
    Income, Expense, TransferOut, TransferIn, Wallet, InvoicePayment;

    companion object {
        /** Mappe le kind serveur ; sinon déduit du sens (crédit=entrée, débit=sortie). */
        fun of(api: String?, opType: OpType): OperationKind = when (api) {
            "income" -> Income
            "expense" -> Expense
            "transfer_out" -> TransferOut
            "transfer_in" -> TransferIn
            "invoice_payment" -> InvoicePayment
            "wallet" -> Wallet
            else -> if (opType == OpType.Credit) Income else Expense
        }
    }
}
