/*
 * Holds company billing settings mapped from snake_case keys; every property has a default, so any
 * absent key decodes to null or zero.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompanyDto(
    val name: String? = null,
    @SerialName("vat_rate") val vatRate: Double = 0.0,
    @SerialName("tr_rate") val trRate: Double = 0.0,
    @SerialName("payment_term_days") val paymentTermDays: Int = 0,
    @SerialName("quote_validity_days") val quoteValidityDays: Int = 0
)
