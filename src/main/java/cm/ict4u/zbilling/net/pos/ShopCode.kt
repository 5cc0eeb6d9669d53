/*
 * Navigation key with no arguments; as a data object, every reference is the same equal value.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ShopCode: NavKey
