/*
 * Summarizes one held sale with its item count, total and optional sync error.
 */
package cm.ict4u.zbilling.net.pos.domain.model

/**
 * If omitted, local defaults to false and syncError to null.
 */
data class HeldSale(
    val uuid: String,
    val label: String?,
    val reference: String?,
    val itemCount: Int,
    val total: Double,
    val date: String?,
    val local: Boolean = false,
    val syncError: String? = null,
)
