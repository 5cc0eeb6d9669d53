/*
 * Provides one process-wide Room database for pending sales, local holds and pending finance
 * operations, built lazily on the first call to get.
 */
package cm.ict4u.zbilling.net.pos.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version 2 pairs with OfflineMigration1To2, so an existing version 1 file is upgraded through it
 * when first opened.
 */
@Database(
    entities = [PendingSaleEntity::class, LocalHoldEntity::class, PendingFinanceOpEntity::class],
    version = 2,
    exportSchema = true
)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun pendingSaleDao(): PendingSaleDao
    abstract fun localHoldDao(): LocalHoldDao
    abstract fun pendingFinanceOpDao(): PendingFinanceOpDao

    companion object {
        /**
         * Volatile makes a write by one thread visible to readers that take the fast path without
         * the lock.
         */
        @Volatile private var INSTANCE: OfflineDatabase? = null

        fun get(context: Context): OfflineDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both missed the
                // fast path from each building a database; applicationContext avoids holding a
                // shorter-lived context.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    OfflineDatabase::class.java,
                    "zbilling_pos_offline.db"
                )
                    .addMigrations(OfflineMigration1To2)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
