package cm.ict4u.zbilling.net.pos.domain.model

/** Utilisateur du point de vente. */
data class PosUser(
    val uuid: String,
    val fullname: String,
    val role: String? = null,
    val photoUrl: String? = null,
)
