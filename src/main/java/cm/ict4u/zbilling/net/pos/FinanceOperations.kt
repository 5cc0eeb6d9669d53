package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Clé de navigation : opérations financières de la boutique shopUuid. */
@Serializable
data class FinanceOperations(val shopUuid: String) : NavKey
