/*
 * Navigation key that passes a shop's UUID and display name to its destination; serializable so it
 * can be saved and restored.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class SessionOpen(val shopUuid: String, val shopName: String): NavKey
