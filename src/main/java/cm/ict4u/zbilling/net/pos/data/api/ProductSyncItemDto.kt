/*
 * Holds one product record decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties through @SerialName.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With default Json settings, sales_30_days is the only key that may be absent (it falls back to
 * 0.0); nullable fields without defaults still need their key, though its value may be null.
 */
@Serializable
data class ProductSyncItemDto(
    val uuid: String,
    @SerialName("product_uuid")
    val productUuid: String,
    val name: String,
    val ref: String?,
    val barcode: String?,
    val price: Double,
    @SerialName("control_qty")
    val controlQty: Boolean,
    val stock: Double,
    @SerialName("sales_30_days")
    val sales30Days: Double = 0.0,
    @SerialName("image_url")
    val imageUrl: String?,
    @SerialName("category_uuids")
    val categoryUuids: List<String>,
)
