/*
 * Holds a user's identifier and full name as decoded by kotlinx.serialization.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing can_confirm_invoices key decodes as false.
 */
@Serializable
data class UserDto(
    val uuid: String,
    val fullname: String,
    @SerialName("can_confirm_invoices") val canConfirmInvoices: Boolean = false,
)
