/*
 * Room data-access contract for the pending_finance_ops table, keyed by clientTransactionId. A row
 * counts as unsent while its status is 'pending' or 'failed'. Synced rows stay in the table until
 * removed by age or by id. Reads filter by shop, and some also filter by POS user.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Accès à la file des opérations financières offline. */
@Dao
interface PendingFinanceOpDao {

    /**
     * REPLACE means inserting an existing clientTransactionId overwrites the whole stored row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(op: PendingFinanceOpEntity)

    /**
     * Room matches the row on its primary key; if no row has that id, nothing changes.
     */
    @Update
    suspend fun update(op: PendingFinanceOpEntity)

    @Query("SELECT * FROM pending_finance_ops WHERE clientTransactionId = :id")
    suspend fun find(id: String): PendingFinanceOpEntity?

    /** Opérations en attente d'envoi ou en échec, les plus anciennes d'abord. */
    @Query(
        "SELECT * FROM pending_finance_ops WHERE shopUuid = :shopUuid " +
            "AND status IN ('pending', 'failed') ORDER BY createdAt ASC",
    )
    fun observeUnsent(shopUuid: String): Flow<List<PendingFinanceOpEntity>>

    @Query(
        "SELECT * FROM pending_finance_ops WHERE shopUuid = :shopUuid " +
            "AND posUserUuid = :posUserUuid " +
            "AND status IN ('pending', 'failed') ORDER BY createdAt ASC",
    )
    suspend fun pendingFor(shopUuid: String, posUserUuid: String): List<PendingFinanceOpEntity>

    /**
     * Uses the same filter as pendingFor, so for the same arguments it equals that list's size.
     */
    @Query(
        "SELECT COUNT(*) FROM pending_finance_ops WHERE shopUuid = :shopUuid " +
            "AND posUserUuid = :posUserUuid AND status IN ('pending', 'failed')",
    )
    suspend fun pendingCountFor(shopUuid: String, posUserUuid: String): Int

    /**
     * Deletes only synced rows with syncedAt strictly below the cutoff. Rows whose syncedAt is
     * NULL are kept, because NULL < before is never true in SQL.
     */
    @Query("DELETE FROM pending_finance_ops WHERE status = 'synced' AND syncedAt < :before")
    suspend fun deleteSyncedBefore(before: Long)

    @Query("DELETE FROM pending_finance_ops WHERE clientTransactionId = :id")
    suspend fun delete(id: String)
}
