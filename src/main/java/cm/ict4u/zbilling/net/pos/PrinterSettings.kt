/*
 * Serializable navigation key with no arguments, declared as a single data-object instance.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object PrinterSettings : NavKey
