/*
 * Room access to the categories table, scoped by shop: bulk upsert, a live listing sorted by name,
 * and a transactional replace of one shop's categories.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(categories: List<CategoryEntity>)

    /** Remplace toutes les catégories locales de la boutique. */
    @Transaction
    suspend fun replaceAllForShop(shopUuid: String, categories: List<CategoryEntity>) {
        // Deleting first removes categories missing from the new list, and the transaction means
        // observers never see the shop empty.
        deleteAllForShop(shopUuid)
        upsertAll(categories)
    }

    @Query("SELECT * FROM categories WHERE shopUuid = :shopUuid ORDER BY name")
    fun listForShop(shopUuid: String): Flow<List<CategoryEntity>>

    @Query("DELETE FROM categories WHERE shopUuid = :shopUuid")
    suspend fun deleteAllForShop(shopUuid: String)
}
