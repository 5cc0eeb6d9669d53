/*
 * Room access to the pending_sales table. Suspend methods insert, update, find and count rows.
 * observeForShop and observeCount return Flows that Room re-emits when the table changes.
 * pendingFor lists one user's pending sales, oldest first. deleteSyncedBefore purges old synced
 * rows.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingSaleDao {

    /**
     * REPLACE overwrites any stored row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(sale: PendingSaleEntity)

    @Update
    suspend fun update(sale: PendingSaleEntity)

    @Query("SELECT * FROM pending_sales WHERE shopUuid = :shopUuid ORDER BY createdAt DESC")
    fun observeForShop(shopUuid: String): Flow<List<PendingSaleEntity>>

    @Query("SELECT COUNT(*) FROM pending_sales WHERE shopUuid = :shopUuid AND status = :status")
    fun observeCount(shopUuid: String, status: String): Flow<Int>

    @Query(
        "SELECT * FROM pending_sales " +
            "WHERE shopUuid = :shopUuid AND posUserUuid = :posUserUuid AND status = 'pending' " +
            "ORDER BY createdAt ASC"
    )
    /**
     * Ascending createdAt returns the oldest pending sale first.
     */
    suspend fun pendingFor(shopUuid: String, posUserUuid: String): List<PendingSaleEntity>

    @Query("SELECT * FROM pending_sales WHERE id = :id LIMIT 1")
    suspend fun find(id: String): PendingSaleEntity?

    @Query(
        "SELECT COUNT(*) FROM pending_sales " +
            "WHERE shopUuid = :shopUuid AND posUserUuid = :posUserUuid AND status = :status"
    )
    suspend fun countFor(shopUuid: String, posUserUuid: String, status: String): Int

    /**
     * Rows whose syncedAt is null are kept.
     */
    @Query("DELETE FROM pending_sales WHERE status = 'synced' AND syncedAt IS NOT NULL AND syncedAt < :before")
    suspend fun deleteSyncedBefore(before: Long)
}
