package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Création d'un client ; les champs null ou absents ne sont pas renseignés. */
@Serializable
data class CustomerCreateRequest(
    val name: String?,
    val firstname: String? = null,
    @SerialName("contact_type") val contactType: String? = null,
    val niu: String? = null,
    val rc: String? = null,
    val phone: String? = null,
    val whatsapp: String? = null,
    val email: String? = null,
    val address: String? = null,
)
