/*
 * Serializable navigation key that carries a shop's and a POS user's identifiers together with
 * their display names.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class Pin(
    val shopUuid: String,
    val shopName: String,
    val posUserUuid: String,
    val posUserFullname: String,
) : NavKey
