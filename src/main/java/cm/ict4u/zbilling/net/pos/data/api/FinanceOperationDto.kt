/*
 * Holds one finance operation as read from or written to JSON through kotlinx.serialization, with
 * nested references to an account, partner, invoice and counterpart account.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless uuid, op_type and amount are present; any other absent key takes its
 * default, so a missing status reads as "confirm" and missing references stay null.
 */
@Serializable
data class FinanceOperationDto(
    val uuid: String,
    val number: String? = null,
    @SerialName("offline_reference") val offlineReference: String? = null,
    val date: String? = null,
    val kind: String? = null,
    @SerialName("op_type") val opType: String,
    val status: String = "confirm",
    val amount: Double,
    val name: String? = null,
    val category: String? = null,
    val note: String? = null,
    val account: FinanceAccountRefDto? = null,
    val partner: FinancePartnerRefDto? = null,
    val invoice: FinanceInvoiceRefDto? = null,
    val counterpart: FinanceAccountRefDto? = null,
    @SerialName("created_by") val createdBy: String? = null,
    @SerialName("session_uuid") val sessionUuid: String? = null,
)
