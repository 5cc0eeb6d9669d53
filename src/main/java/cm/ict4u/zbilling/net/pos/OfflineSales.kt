/*
 * Navigation key that carries a shop's uuid and name to its destination.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * The generated kotlinx serializer lets this key be encoded and decoded.
 */
@Serializable
data class OfflineSales( val shopUuid: String, val shopName: String) : NavKey
