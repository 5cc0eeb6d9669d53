package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Opération de finance/compte saisie hors-ligne, conservée jusqu'à sa
 * synchronisation. `clientTransactionId` identifie l'opération, et les
 * champs `serverUuid` / `serverNumber` / `syncedAt` sont renseignés une fois
 * l'opération synchronisée.
 */
@Entity(tableName = "pending_finance_ops")
data class PendingFinanceOpEntity(
    @PrimaryKey val clientTransactionId: String,
    val shopUuid: String,
    val posUserUuid: String,
    val operatorName: String,
    val offlineNumber: String,
    val createdAt: Long,
    /** JSON sérialisé de la requête finance. */
    val requestJson: String,
    val accountName: String,
    val accountMode: String?,
    val partnerName: String?,
    val status: String,
    val attempts: Int = 0,
    val lastError: String? = null,
    val lastErrorCode: String? = null,
    val serverUuid: String? = null,
    val serverNumber: String? = null,
    val syncedAt: Long? = null
) {
    /**
     * These values are stored as plain text in `status`, so renaming one leaves existing rows with
     * the old text matching no constant.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SYNCED = "synced"
        const val STATUS_REJECTED = "rejected"
    }
}
