/*
 * Decodes the payment_methods JSON list with an optional order; a missing order key yields null.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodsDataDto(
    @SerialName("payment_methods") val paymentMethods: List<PaymentMethodDto>,
    val order: String? = null
)
