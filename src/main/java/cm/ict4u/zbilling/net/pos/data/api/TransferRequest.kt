/*
 * Request body for moving an amount between two accounts of a shop, encoded with snake_case keys.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * shopUuid is sent under the key shop_id, and note defaults to null when not given.
 */
@Serializable
data class TransferRequest(
    @SerialName("shop_id") val shopUuid: String,
    @SerialName("client_transaction_id") val clientTransactionId: String,
    @SerialName("src_account_uuid") val srcAccountUuid: String,
    @SerialName("dst_account_uuid") val dstAccountUuid: String,
    val amount: Double,
    val note: String? = null
)
