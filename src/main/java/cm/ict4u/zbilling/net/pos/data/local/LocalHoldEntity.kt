/*
 * Defines the Room row for a parked cart kept offline: shop and POS user, an optional customer,
 * the items as a JSON string, precomputed totals, and sync bookkeeping filled in as uploads
 * succeed or fail.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Offline-saved parked ("on stand") cart, kept locally with its sync state.
 */
@Entity(tableName = "local_holds")
data class LocalHoldEntity(
    @PrimaryKey val id: String,
    val shopUuid: String,
    val posUserUuid: String,
    val label: String?,
    val customerUuid: String?,
    val customerName: String?,
    val customerTaxMode: String?,
    val itemsJson: String,
    val subtotal: Double,
    val taxTotal: Double,
    val total: Double,
    val toPay: Double,
    val itemCount: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val status: String,                   // pending | synced | rejected
    val serverUuid: String? = null,
    val serverReference: String? = null,
    val attempts: Int = 0,
    val lastError: String? = null,
    val syncedAt: Long? = null
) {
    /**
     * The status column holds one of these three strings. Callers must set it explicitly, since it
     * has no default, while attempts starts at 0 and the server fields stay null until a sync
     * fills them.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SYNCED = "synced"
        const val STATUS_REJECTED = "rejected"
    }
}
