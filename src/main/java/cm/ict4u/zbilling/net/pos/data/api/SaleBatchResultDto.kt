/*
 * Serializable outcome for one client transaction; absent keys leave replay false and sale, status
 * and error null.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaleBatchResultDto(
    @SerialName("client_transaction_id")
    val clientTransactionId: String,
    val success: Boolean,
    val replay: Boolean = false,
    val sale: SaleResultDto? = null,
    val status: Int? = null,
    val error: ApiErrorDetail? = null,
)
