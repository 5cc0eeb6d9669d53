/*
 * Room row for a sale recorded offline, keyed by clientTransactionId. It stores the request and
 * detail as JSON strings along with the totals. Its other fields track sync attempts, the last
 * error, and the server reference and uuid once the sale is accepted.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Vente enregistrée hors-ligne, conservée jusqu'à sa synchronisation.
 * `status` vaut [STATUS_PENDING], [STATUS_SYNCED] ou [STATUS_REJECTED].
 */
@Entity(tableName = "pending_sales")
data class PendingSaleEntity(
    @PrimaryKey val clientTransactionId: String,
    val shopUuid: String,
    val posUserUuid: String,
    val cashierName: String,
    val offlineNumber: String,
    val createdAt: Long,
    val requestJson: String,
    val detailJson: String,
    val total: Double,
    val toPay: Double,
    val paid: Double,
    val status: String,
    val attempts: Int = 0,
    val lastError: String? = null,
    val lastErrorCode: String? = null,
    val serverReference: String? = null,
    val serverUuid: String? = null,
    val syncedAt: Long? = null,
    val note: String? = null,
) {
    /**
     * Status is stored as these plain strings. A new row only needs the sale data, because
     * attempts defaults to zero and the error and server fields default to null.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SYNCED = "synced"
        const val STATUS_REJECTED = "rejected"
    }
}
