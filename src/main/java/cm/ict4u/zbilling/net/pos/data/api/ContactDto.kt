/*
 * Models one contact for kotlinx.serialization.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent phone, roles or tax_mode decode to null, an empty list or normal; uuid and fullname must
 * be present.
 */
@Serializable
data class ContactDto(
    val uuid: String,
    val fullname: String,
    val phone: String? = null,
    val roles: List<String> = emptyList(),
    @SerialName("tax_mode") val taxMode: String = "normal"
)
