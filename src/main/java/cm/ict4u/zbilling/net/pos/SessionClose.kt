package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Session close screen key.
 *
 * @property shopUuid    The UUID of the shop.
 * @property sessionUuid The UUID of the session to close.
 */
@Serializable
data class SessionClose(
    val shopUuid: String,
    val sessionUuid: String
) : NavKey
