/*
 * Serializable navigation key with a shop UUID, a name and an address that defaults to null.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class Dashboard(val shopUuid: String, val shopName: String, val shopAddress: String? = null): NavKey
