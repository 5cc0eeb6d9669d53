/*
 * Serializable wrapper for a list of customers, each decoded as CustomerDto.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CustomersSearchDataDto(
    val customers: List<CustomerDto>
)
