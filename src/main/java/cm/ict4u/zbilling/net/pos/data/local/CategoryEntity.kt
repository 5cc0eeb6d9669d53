/*
 * Room row for the categories table, keyed by uuid and tagged with its shop.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val uuid: String,
    val shopUuid: String,
    val name: String,
)
