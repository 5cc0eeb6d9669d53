/*
 * Serializable record of one payment method, including its current balance.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodDto(
    val uuid: String,
    val name: String,
    val mode: String,
    val balance: Double
)
