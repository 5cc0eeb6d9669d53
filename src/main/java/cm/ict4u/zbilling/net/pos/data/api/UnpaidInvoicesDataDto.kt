/*
 * Holds one page of unpaid invoice results and whether more pages follow.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing page or has_more fields decode as page 1, no more pages.
 */
@Serializable
data class UnpaidInvoicesDataDto(
    val invoices: List<SaleResultDto>,
    val page: Int = 1,
    @SerialName("has_more") val hasMore: Boolean = false,
)
