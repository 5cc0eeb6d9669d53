/*
 * Carries one decoded wallet with its balance.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only uuid and name are required; a missing balance decodes as zero, and missing owner or
 * last-movement keys decode as null.
 */
@Serializable
data class FinanceWalletDto(
    val uuid: String,
    val name: String,
    val balance: Double = 0.0,
    @SerialName("owner_contact_uuid") val ownerContactUuid: String? = null,
    @SerialName("last_movement_at") val lastMovementAt: String? = null,
)
