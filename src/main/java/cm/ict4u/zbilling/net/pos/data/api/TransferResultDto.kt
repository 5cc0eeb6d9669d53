package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

/** Result of a transfer, with its outgoing and incoming operations. */
@Serializable
data class TransferResultDto(
    val status: String = "confirm",
    val outgoing: FinanceOperationDto? = null,
    val incoming: FinanceOperationDto? = null,
)
