/*
 * Maps a JSON object whose results array holds SaleBatchResultDto entries.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SaleBatchDataDto(
    val results: List<SaleBatchResultDto>,
)
