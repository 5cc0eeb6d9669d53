/*
 * Serializable product payload where only the shop identifier is required and every other field
 * defaults to null.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName renames keys, so shopUuid is written as "shop_id", and categories can go as UUIDs,
 * names or both.
 */
@Serializable
data class ProductWriteRequest(
    @SerialName("shop_id") val shopUuid: String,
    val name: String? = null,
    val price: Double? = null,
    @SerialName("category_uuids") val categoryUuids: List<String>? = null,
    @SerialName("category_names") val categoryNames: List<String>? = null,
    val ref: String? = null,
    val barcode: String? = null,
    @SerialName("buy_price") val buyPrice: Double? = null,
    @SerialName("control_qty") val controlQty: Boolean? = null
)
