/*
 * Declares Room access to the local_holds table, whose rows are keyed by uuid and carry a shop, a
 * POS user and a text syncState. Holds are upserted, with key clashes replacing the row. They are
 * listed or counted while not yet synced, and removed one at a time or in bulk once synced and
 * older than a cutoff.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocalHoldDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(hold: LocalHoldEntity)

    @Query("SELECT * FROM local_holds WHERE uuid = :id")
    suspend fun find(id: String): LocalHoldEntity?

    @Query("SELECT * FROM local_holds WHERE shopUuid = :shopUuid AND syncState = 'UNSENT'")
    suspend fun unsentForShop(shopUuid: String): List<LocalHoldEntity>

    /**
     * This matches every syncState except 'SYNCED', which is a wider set than unsentForShop, where
     * only 'UNSENT' matches.
     */
    @Query(
        "SELECT * FROM local_holds WHERE shopUuid = :shopUuid AND posUserUuid = :posUserUuid " +
            "AND syncState <> 'SYNCED'",
    )
    suspend fun pendingFor(shopUuid: String, posUserUuid: String): List<LocalHoldEntity>

    @Query(
        "SELECT COUNT(*) FROM local_holds WHERE shopUuid = :shopUuid AND posUserUuid = :posUserUuid " +
            "AND syncState <> 'SYNCED'",
    )
    suspend fun pendingCountFor(shopUuid: String, posUserUuid: String): Int

    @Query("DELETE FROM local_holds WHERE uuid = :id")
    suspend fun delete(id: String)

    @Query(
        "DELETE FROM local_holds WHERE syncState = 'SYNCED' AND createdAt < :before",
    )
    /**
     * The strict less-than keeps a synced row whose createdAt equals before. The cutoff must use
     * the same units as createdAt.
     */
    suspend fun deleteSyncedBefore(before: Long)
}
