/*
 * Room queries over the offline_products table, each read filtered by shopUuid. Flow searches
 * re-emit whenever the table changes. The DAO also offers single-row lookups by code or uuid,
 * stock decrement, and a transactional replacement of a shop's whole catalogue.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {
    /**
     * An empty query matches every product of the shop. Otherwise it is a substring match on name
     * or any of the three code columns, so '12' matches barCode '5012'.
     */
    @Query(
        """
        SELECT * FROM offline_products
        WHERE shopUuid = :shopUuid AND (:query = '' OR name LIKE '%' || :query || '%' OR barCode LIKE '%' || :query || '%' OR reference LIKE '%' || :query || '%' OR codeBar LIKE '%' || :query || '%')
        ORDER BY name ASC
        """
    )
    fun search(shopUuid: String, query: String): Flow<List<ProductEntity>>

    /**
     * Uses the same empty-query rule as search, but matches name or categoryName instead of the
     * codes.
     */
    @Query(
        """
        SELECT * FROM offline_products
        WHERE shopUuid = :shopUuid AND (:query = '' OR name LIKE '%' || :query || '%' OR categoryName LIKE '%' || :query || '%')
        ORDER BY name ASC
        """
    )
    fun listByName(shopUuid: String, query: String): Flow<List<ProductEntity>>

    /**
     * Needs an exact match on barCode, reference or codeBar, and only ACTIVE products qualify. It
     * returns null when nothing matches.
     */
    @Query(
        """
        SELECT * FROM offline_products
        WHERE shopUuid = :shopUuid AND (barCode = :barcode OR reference = :barcode OR codeBar = :barcode) AND status = 'ACTIVE'
        LIMIT 1
        """
    )
    suspend fun findByBarcode(shopUuid: String, barcode: String): ProductEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(products: List<ProductEntity>)

    /** Remplace tout le catalogue local de la boutique. */
    @Transaction
    suspend fun replaceAllForShop(shopUuid: String, products: List<ProductEntity>) {
        // Deleting first drops products that are absent from the new list. Within the transaction,
        // a failed insert also undoes the delete.
        deleteAllForShop(shopUuid)
        upsertAll(products)
    }

    @Query("DELETE FROM offline_products WHERE shopUuid = :shopUuid")
    suspend fun deleteAllForShop(shopUuid: String)

    /** Supprime localement les produits de la boutique dont l'uuid est listé. */
    @Query("DELETE FROM offline_products WHERE shopUuid = :shopUuid AND uuid IN (:uuids)")
    suspend fun deleteByUuids(shopUuid: String, uuids: List<String>)

    @Query("SELECT * FROM offline_products WHERE shopUuid = :shopUuid AND uuid = :uuid LIMIT 1")
    suspend fun findByUuid(shopUuid: String, uuid: String): ProductEntity?

    @Query("UPDATE offline_products SET qty = MAX(0, qty - :quantity) WHERE shopUuid = :shopUuid AND uuid = :uuid")
    suspend fun decrementStock(shopUuid: String, uuid: String, quantity: Double)

    /**
     * Returns 0 for a shop with no cached rows.
     */
    @Query("SELECT COUNT(*) FROM offline_products WHERE shopUuid = :shopUuid")
    suspend fun countForShop(shopUuid: String): Int
}
