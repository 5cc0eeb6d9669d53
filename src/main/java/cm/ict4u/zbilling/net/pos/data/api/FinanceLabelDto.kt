/*
 * Serializable label with required text, whose group defaults to "space" when omitted.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceLabelDto(
    val text: String,
    val group: String = "space"
)
