/*
 * Serializable payload carrying sale details plus a replay flag, which becomes false when the
 * input omits it.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class InvoicePaymentDataDto(
    val replay: Boolean = false,
    val sale: SaleDetailDto,
)
