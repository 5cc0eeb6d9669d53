/*
 * Defines the Room row for one product of a shop in the products table. Rows are keyed by uuid and
 * indexed on shopUuid, productUuid and barcode for lookups. A product's categories are stored
 * flattened into text columns.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// ============================================================
// ROOM — Entités
// ============================================================

@Entity(
    tableName = "products",
    indices = [
        Index("shopUuid"),
        Index("productUuid"),
        Index("barcode")
    ]
)
/**
 * Category ids and names are each kept as a single comma-joined string, so one column holds the
 * whole list.
 */
data class ProductEntity(
    @PrimaryKey val uuid: String,
    val shopUuid: String,
    val productUuid: String,
    val name: String,
    val ref: String?,
    val barcode: String?,
    val price: Double,
    val controlQty: Boolean,
    val stock: Double,
    val sales30Days: Double,
    val imageUrl: String?,
    val categoryUuidsCsv: String,   // "cat1,cat2,cat3"
    val categoryNamesCsv: String    // "Boissons,Snacks,..."
)
