/*
 * Holds one finance account decoded from JSON, mapping snake_case keys onto the Kotlin property
 * names.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields default to a balance of 0.0, negative balance and ownership off, and recording on.
 */
@Serializable
data class FinanceAccountDto(
    val uuid: String,
    val name: String,
    val mode: String,
    val balance: Double = 0.0,
    @SerialName("allow_negative_balance") val allowNegativeBalance: Boolean = false,
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("can_record") val canRecord: Boolean = true,
)
