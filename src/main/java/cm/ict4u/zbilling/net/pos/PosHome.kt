/*
 * Serializable navigation key with no arguments; as a data object it is one shared instance.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object PosHome : NavKey
