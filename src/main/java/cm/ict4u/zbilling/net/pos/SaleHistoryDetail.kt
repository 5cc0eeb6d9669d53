package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Sale history detail screen key.
 *
 * @property shopUuid The UUID of the shop the sale belongs to.
 * @property saleUuid The UUID of the sale to display.
 * @property shopName The display name of the shop.
 */
@Serializable
data class SaleHistoryDetail(
    val shopUuid: String,
    val saleUuid: String,
    val shopName: String
) : NavKey
