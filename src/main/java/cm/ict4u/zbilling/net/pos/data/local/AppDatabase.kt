/*
 * Room database for the products, categories and sync_metadata tables at schema version 1, with
 * one DAO per table and one shared instance handed out by get.
 */
package cm.ict4u.zbilling.net.pos.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Catalogue local (produits, catégories, état de la sync) ; les files hors ligne sont dans OfflineDatabase. */
@Database(
    entities = [ProductEntity::class, CategoryEntity::class, SyncMetadataEntity::class],
    version = 1,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun productDao(): ProductDao
    abstract fun categoryDao(): CategoryDao
    abstract fun syncMetadataDao(): SyncMetadataDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again under the lock so that two threads which both saw null build only
                // one database, opened on the application context.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "zbilling_pos.db"
                )
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
