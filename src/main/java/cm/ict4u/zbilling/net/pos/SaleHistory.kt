package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Sale history screen key.
 *
 * @property shopUuid The UUID of the shop being viewed.
 * @property shopName The display name of the shop.
 */
@Serializable
data class SaleHistory(
    val shopUuid: String,
    val shopName: String
) : NavKey
