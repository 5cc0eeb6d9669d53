package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

/** Client (ou contact) créé par le serveur. */
@Serializable
data class CustomerCreateDataDto(
    val uuid: String,
    val fullname: String,
)
