/*
 * Pairs one shop with sales kept as untyped JSON objects for serialization.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SaleBatchRequest(
    @SerialName("shop_id") val shopUuid: String,
    val sales: List<JsonObject>,
)
