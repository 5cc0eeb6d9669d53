package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Élément de la liste des factures en attente. */
@Serializable
data class HoldItemDto(
    val uuid: String,
    val label: String? = null,
    val reference: String? = null,
    @SerialName("item_count") val itemCount: Int = 0,
    val total: Double = 0.0,
    val date: String? = null,
)
