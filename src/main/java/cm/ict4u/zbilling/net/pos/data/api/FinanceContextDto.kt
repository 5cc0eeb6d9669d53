/*
 * Holds the finance data decoded from JSON with kotlinx.serialization: permissions, accounts,
 * wallets and transfer targets.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty lists or default permissions; the two transfer fields read
 * snake_case keys.
 */
@Serializable
data class FinanceContextDto(
    val permissions: FinancePermissionsDto = FinancePermissionsDto(),
    val accounts: List<FinanceAccountDto> = emptyList(),
    val wallets: List<FinanceWalletDto> = emptyList(),
    @SerialName("transfer_destinations") val transferDestinations: List<TransferDestinationDto> = emptyList(),
    @SerialName("transfer_favorites") val transferFavorites: List<TransferFavoriteDto> = emptyList(),
)
