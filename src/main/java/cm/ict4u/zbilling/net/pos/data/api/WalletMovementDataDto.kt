/*
 * Serializable wrapper pairing a wallet movement result with a replay flag.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

/**
 * An absent replay key decodes as false, but movement must be present.
 */
@Serializable
data class WalletMovementDataDto(
    val replay: Boolean = false,
    val movement: WalletMovementResultDto,
)
