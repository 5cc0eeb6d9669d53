/*
 * Serializable record of shop and user UUIDs, a PIN and an optional device name.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * UUIDs and device name use snake_case keys; only deviceName may be null.
 */
@Serializable
data class LoginRequest(
    @SerialName("shop_uuid")
    val shopUuid: String,

    @SerialName("pos_user_uuid")
    val posUserUuid: String,

    val pin: String,

    @SerialName("device_name")
    val deviceName: String?
)
