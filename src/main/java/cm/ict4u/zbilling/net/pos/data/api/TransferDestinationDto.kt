/*
 * Describes a transfer destination: uuid and name are required, while mode, the is_wallet key and
 * balance take defaults when absent from the payload.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferDestinationDto(
    val uuid: String,
    val name: String,
    val mode: String? = null,
    @SerialName("is_wallet") val isWallet: Boolean = false,
    val balance: Double? = null,
)
