/*
 * Navigation key for the HoldList destination of the shop shopUuid.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class HoldList(val shopUuid: String) : NavKey
