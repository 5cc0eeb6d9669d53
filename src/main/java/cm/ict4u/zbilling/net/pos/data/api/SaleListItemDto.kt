package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Élément d'une liste de ventes. */
@Serializable
data class SaleListItemDto(
    val uuid: String,
    val reference: String?,
    val status: String,
    val total: Double,
    val paid: Double,
    val date: String?,
    @SerialName("customer_name") val customerName: String?,
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("offline_reference") val offlineReference: String? = null,
)
