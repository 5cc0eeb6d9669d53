/*
 * References an account by name alone; uuid and mode may be absent and then default to null.
 */
package cm.ict4u.zbilling.net.pos.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FinanceAccountRefDto(
    val uuid: String? = null,
    val name: String,
    val mode: String? = null,
)
