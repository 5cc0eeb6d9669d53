/*
 * Serializable navigation key whose only data is a shop UUID.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class Articles(val shopUuid: String): NavKey
