/*
 * Pairs a transfer result with a replay flag that is false when the payload omits it.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TransferDataDto(
    val replay: Boolean = false,
    val transfer: TransferResultDto,
)
