/*
 * Decodes one product sync response: changed items, ids of deleted products, and server_time kept
 * as an unparsed string.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductSyncDataDto(
    @SerialName("server_time") val serverTime: String,
    val items: List<ProductSyncItemDto>,
    @SerialName("deleted_ids") val deletedIds: List<String>
)
