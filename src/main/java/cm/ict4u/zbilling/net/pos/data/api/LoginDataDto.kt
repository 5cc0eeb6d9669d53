/*
 * Serializable holder pairing a token string with a UserDto and a ShopDto.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginDataDto(
    val token: String,
    val user: UserDto,
    val shop: ShopDto
)
