/*
 * Builds a contact-creation payload in which name and role must be given, while firstname,
 * contactType and phone fall back to defaults.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ContactCreateRequest(
    val name: String,
    val firstname: String = "",
    @SerialName("contact_type") val contactType: String = "person",
    val role: String,
    val phone: String? = null
)
