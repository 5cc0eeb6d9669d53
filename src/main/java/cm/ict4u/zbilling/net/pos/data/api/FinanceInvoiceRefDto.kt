/*
 * Serializable record with a required uuid, while reference and mode default to null when absent.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceInvoiceRefDto(
    val uuid: String,
    val reference: String? = null,
    val mode: String? = null
)
