package cm.ict4u.zbilling.net.pos.domain.model

/** Session authentifiée. */
data class AuthSession(
    val token: String,
    val userFullname: String,
    val shop: Shop,
    val offline: Boolean = false,
)
