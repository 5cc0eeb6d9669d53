/*
 * Declares Room access to sync_metadata: upsert, lookup by shopUuid that returns null when no row
 * exists, and delete by shopUuid.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncMetadataDao {
    /**
     * REPLACE means a later upsert for the same shopUuid overwrites the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(metadata: SyncMetadataEntity)

    @Query("SELECT * FROM sync_metadata WHERE shopUuid = :shopUuid")
    suspend fun get(shopUuid: String): SyncMetadataEntity?

    @Query("DELETE FROM sync_metadata WHERE shopUuid = :shopUuid")
    suspend fun delete(shopUuid: String)
}
