/*
 * Describes a saved transfer pair (source and destination accounts with their names), read from
 * snake_case JSON keys.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The four account fields have no defaults, so decoding fails if any of them is absent.
 */
@Serializable
data class TransferFavoriteDto(
    @SerialName("src_uuid") val srcUuid: String,
    @SerialName("src_name") val srcName: String,
    @SerialName("dst_uuid") val dstUuid: String,
    @SerialName("dst_name") val dstName: String,
    // ← valeurs par défaut pour ne pas crasher si absent
    val count: Int = 0,
    @SerialName("last_amount") val lastAmount: Double = 0.0
)
