/*
 * Serializable navigation key for one shop. Its address and project name are optional and become
 * null when they are left out at construction or decoding.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data class PosUserPicker(
    val shopUuid: String,
    val shopName: String,
    val shopAddress: String? = null,
    val projectName: String? = null,
) : NavKey
