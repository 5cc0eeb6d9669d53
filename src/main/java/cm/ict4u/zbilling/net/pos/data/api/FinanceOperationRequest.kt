/*
 * Holds the body of a finance operation request, mapping camelCase Kotlin properties to the
 * snake_case JSON keys given by SerialName through kotlinx.serialization.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so callers can omit them; unless the Json instance enables
 * encodeDefaults, those nulls are left out of the encoded body.
 */
@Serializable
data class FinanceOperationRequest(
    @SerialName("shop_id") val shopUuid: String,
    @SerialName("client_transaction_id") val clientTransactionId: String,
    @SerialName("account_uuid") val accountUuid: String,
    @SerialName("op_type") val opType: String,
    val amount: Double,
    val name: String,
    val category: String? = null,
    @SerialName("partner_uuid") val partnerUuid: String,
    val reference: String? = null,
    val note: String? = null,
    @SerialName("allow_negative") val allowNegative: Boolean? = null,
    val offline: Boolean? = null,
    val date: String? = null,
    @SerialName("offline_reference") val offlineReference: String? = null
)
