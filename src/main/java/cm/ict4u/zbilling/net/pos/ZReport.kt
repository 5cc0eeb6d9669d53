/*
 * Serializable navigation key naming a shop and a session by UUID, with an optional cash amount.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class ZReport(
    val shopUuid: String,
    val sessionUuid: String,
    val countedCash: Double? = null,
) : NavKey
