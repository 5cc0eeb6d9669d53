package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Clé de navigation : saisie rapide. tab et editLocalId sont optionnels. */
@Serializable
data class FinanceQuickEntry(
    val shopUuid: String,
    val tab: String? = null,
    val editLocalId: String? = null
) : NavKey
