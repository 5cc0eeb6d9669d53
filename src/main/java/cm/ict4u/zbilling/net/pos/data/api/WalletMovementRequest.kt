/*
 * Request body for a wallet movement, sent through kotlinx.serialization with three properties
 * renamed to snake_case keys.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With the library's default settings, a null note is left out of the encoded body.
 */
@Serializable
data class WalletMovementRequest(
    @SerialName("shop_id")
    val shopUuid: String,
    @SerialName("client_transaction_id")
    val clientTransactionId: String,
    val scenario: String,
    @SerialName("account_uuid")
    val accountUuid: String,
    val amount: Double,
    val note: String? = null
)
