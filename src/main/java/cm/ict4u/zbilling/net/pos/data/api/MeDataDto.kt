/*
 * Holds a required user and an optional company that decodes to null when omitted.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeDataDto(
    val user: UserDto,
    val company: CompanyDto? = null,
)
