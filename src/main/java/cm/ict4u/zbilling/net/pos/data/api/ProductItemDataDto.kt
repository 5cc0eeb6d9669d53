/*
 * Decodes a JSON object carrying one product sync item under its item key.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProductItemDataDto(
    val item: ProductSyncItemDto
)
