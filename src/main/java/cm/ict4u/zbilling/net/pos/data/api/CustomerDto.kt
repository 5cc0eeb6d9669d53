/*
 * Serializable customer record whose phone number may be null.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the tax_mode key is absent, taxMode decodes as "normal".
 */
@Serializable
data class CustomerDto(
    val uuid: String,
    val fullname: String,
    val phone: String?,
    @SerialName("tax_mode")
    val taxMode: String = "normal"
)
