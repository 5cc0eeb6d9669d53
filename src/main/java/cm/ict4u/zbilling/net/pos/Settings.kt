package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Diagnostic screen key; it takes no arguments, so one data object instance serves.
 */
@Serializable
data object Settings : NavKey
