package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Rapport de session : ventes, ventilation des paiements, soldes des comptes et
 * activité de crédit.
 */
data class SessionReport(
    val sessionUuid: String,
    val sessionReference: String?,
    val status: String,
    val shopName: String,
    val cashierName: String?,
    val startDate: String?,
    val endDate: String?,
    val salesCount: Int,
    val totalSales: Double,
    val paymentBreakdown: List<PaymentBreakdown>,
    val balances: List<AccountBalance>,
    val creditCount: Int = 0,
    val creditTotal: Double = 0.0,
    val debtCollectedCount: Int = 0,
    val debtCollectedTotal: Double = 0.0,
) {
    /** Vrai si la session a un mouvement de crédit ou un règlement de dette. */
    val hasCreditActivity: Boolean
        get() = creditCount > 0 || debtCollectedCount > 0

    /** Ventes au comptant + créances nées. */
    val invoicedTotal: Double
        get() = totalSales + creditTotal

    /** Ventes au comptant + règlements de dettes. */
    val collectedTotal: Double
        get() = totalSales + debtCollectedTotal

    /**
     * Solde de caisse : cumul des comptes en espèces, sinon cumul des paiements en
     * espèces, sinon null.
     */
    val cashBalance: AccountBalance?
        get() {
            // Account balances take precedence: the payment breakdown is read only when no balance
            // row is in cash mode.
            val rows = balances.filter { it.mode == MODE_CASH }
            if (rows.isNotEmpty()) {
                // Several cash accounts merge into one row. The uuid and name are kept only when
                // exactly one row matched; otherwise the uuid is null and the name is "Espèces".
                return AccountBalance(
                    accountUuid = rows.singleOrNull()?.accountUuid,
                    accountName = rows.singleOrNull()?.accountName ?: "Espèces",
                    openingAmount = rows.sumOf { it.openingAmount },
                    sales = rows.sumOf { it.sales },
                    withdrawals = rows.sumOf { it.withdrawals },
                    mode = MODE_CASH,
                    otherIn = rows.sumOf { it.otherIn },
                    otherOut = rows.sumOf { it.otherOut },
                )
            }
            val pays = paymentBreakdown.filter { it.mode == MODE_CASH }
            if (pays.isEmpty()) return null
            // Payments carry no opening or withdrawal amounts, so both are zero here.
            return AccountBalance(
                accountUuid = pays.singleOrNull()?.accountUuid,
                accountName = pays.singleOrNull()?.accountName ?: "Espèces",
                openingAmount = 0.0,
                sales = pays.sumOf { it.total },
                withdrawals = 0.0,
                mode = MODE_CASH,
            )
        }

    private companion object {
        const val MODE_CASH = "cash"
    }
}
