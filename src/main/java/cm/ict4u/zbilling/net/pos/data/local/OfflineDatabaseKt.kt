/*
 * Declares the version 1 to 2 migration, which creates the two new tables with raw SQL.
 * OfflineDatabase.get registers it, so Room runs migrate once when it opens a version 1 file. Room
 * then checks the resulting schema against the entities and refuses to open the database on any
 * mismatch.
 */
@file:JvmName("OfflineDatabaseKt")

package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * v1 -> v2 : adds the local holds and pending finance ops tables. Existing
 * tables are left untouched.
 */
val OfflineMigration1To2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Columns mirror LocalHoldEntity: non-null properties become NOT NULL, Double becomes
        // REAL, and Int or Long becomes INTEGER. Kotlin default values need no SQL DEFAULT here.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `local_holds` (" +
                "`id` TEXT NOT NULL, `shopUuid` TEXT NOT NULL, `posUserUuid` TEXT NOT NULL, " +
                "`label` TEXT, `customerUuid` TEXT, `customerName` TEXT, `customerTaxMode` TEXT, " +
                "`itemsJson` TEXT NOT NULL, `subtotal` REAL NOT NULL, `taxTotal` REAL NOT NULL, " +
                "`total` REAL NOT NULL, `toPay` REAL NOT NULL, `itemCount` INTEGER NOT NULL, " +
                "`createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, " +
                "`status` TEXT NOT NULL, `serverUuid` TEXT, `serverReference` TEXT, " +
                "`attempts` INTEGER NOT NULL, `lastError` TEXT, `syncedAt` INTEGER, " +
                "PRIMARY KEY(`id`))"
        )
        // IF NOT EXISTS keeps this step from failing if the table is already present.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `pending_finance_ops` (" +
                "`clientTransactionId` TEXT NOT NULL, `shopUuid` TEXT NOT NULL, `posUserUuid` TEXT NOT NULL, " +
                "`operatorName` TEXT NOT NULL, `offlineNumber` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, " +
                "`requestJson` TEXT NOT NULL, `accountName` TEXT NOT NULL, `accountMode` TEXT, " +
                "`partnerName` TEXT, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, " +
                "`lastError` TEXT, `lastErrorCode` TEXT, `serverUuid` TEXT, `serverNumber` TEXT, " +
                "`syncedAt` INTEGER, " +
                "PRIMARY KEY(`clientTransactionId`))"
        )
    }
}
