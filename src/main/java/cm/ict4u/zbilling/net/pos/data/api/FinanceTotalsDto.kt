/*
 * Carries decoded finance sums and a count.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to zero, so absent JSON keys decode as zero; the transfer fields map to
 * snake_case keys.
 */
@Serializable
data class FinanceTotalsDto(
    val income: Double = 0.0,
    val expenses: Double = 0.0,
    @SerialName("transfers_out") val transfersOut: Double = 0.0,
    @SerialName("transfers_in") val transfersIn: Double = 0.0,
    val count: Int = 0,
)
