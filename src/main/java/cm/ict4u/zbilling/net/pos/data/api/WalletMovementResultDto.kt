/*
 * Decoded result of a wallet movement: a status plus the wallet-side and account-side finance
 * operations.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to "confirm" and null.
 */
@Serializable
data class WalletMovementResultDto(
    val status: String = "confirm",
    @SerialName("wallet_operation")
    val walletOperation: FinanceOperationDto? = null,
    @SerialName("account_operation")
    val accountOperation: FinanceOperationDto? = null
)
