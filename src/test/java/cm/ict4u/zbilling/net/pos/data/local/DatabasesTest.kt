/*
 * Exercises the two Room databases through their static get, each in its own test. The first test
 * covers the catalogue tables: per-shop replacement of products and categories, search order,
 * barcode lookup, stock decrement and the sync metadata overwrite. The second writes a version-1
 * offline database file by hand and lets OfflineDatabase.get open it, so the queued sale must
 * survive the migration. It then checks holds and finance operations in the migrated database.
 */
package cm.ict4u.zbilling.net.pos.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test per database: each `get` is a process-wide singleton. */
@RunWith(RobolectricTestRunner::class)
class DatabasesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The 5.0 is the stock, as the decrement check below shows, and sales sets the ranking an
     * empty search uses; every other column is fixed.
     */
    private fun product(uuid: String, shop: String, name: String, barcode: String? = null, sales: Double = 0.0) =
        ProductEntity(uuid, shop, "p-$uuid", name, null, barcode, 100.0, true, 5.0, sales, null, "", "Boissons")

    @Test
    fun catalogueIsReplacedPerShopAndQueried() = runBlocking {
        val db = AppDatabase.get(context)
        val products = db.productDao()
        products.upsertAll(listOf(product("old", "A", "Ancien"), product("b1", "B", "Autre")))
        // Replacing shop A drops its old product and keeps shop B's, which countForShop confirms
        // below.
        products.replaceAllForShop("A", listOf(product("1", "A", "Coca", "123", 1.0), product("2", "A", "Fanta", sales = 9.0)))
        // Empty query: best sellers first; other shops untouched by the replacement.
        assertEquals(listOf("2", "1"), products.search("A", "").first().map { it.uuid })
        // A partial name matches, so coc finds Coca only.
        assertEquals(listOf("1"), products.search("A", "coc").first().map { it.uuid })
        assertEquals("Coca", products.findByBarcode("A", "123")?.name)
        assertEquals(1, products.countForShop("B"))
        products.decrementStock("A", "1", 2.0)
        // The 5.0 from product() less the 2.0 decremented leaves 3.0.
        assertEquals(3.0, products.findByUuid("A", "1")!!.stock, 0.0)

        val categories = db.categoryDao()
        categories.upsertAll(listOf(CategoryEntity("c0", "A", "Ancienne"), CategoryEntity("cb", "B", "Autre")))
        categories.replaceAllForShop("A", listOf(CategoryEntity("c2", "A", "Snacks"), CategoryEntity("c1", "A", "Boissons")))
        // The names come back sorted even though Snacks was inserted first, and the old Ancienne
        // row is gone.
        assertEquals(listOf("Boissons", "Snacks"), categories.listForShop("A").first().map { it.name })
        assertEquals(listOf("cb"), categories.listForShop("B").first().map { it.uuid })

        val meta = db.syncMetadataDao()
        meta.upsert(SyncMetadataEntity("A", "2025-01-01T00:00:00Z", 2))
        // The shop key is the same, so this row replaces the first.
        meta.upsert(SyncMetadataEntity("A", "2025-01-02T00:00:00Z", 3))
        assertEquals(SyncMetadataEntity("A", "2025-01-02T00:00:00Z", 3), meta.get("A"))
    }

    @Test
    fun offlineDatabaseMigratesFromV1AndKeepsQueuedSales() = runBlocking {
        // The file name has to be the one OfflineDatabase opens, so that get finds a version-1
        // file and migrates it.
        val file = context.getDatabasePath("zbilling_pos_offline.db")
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL(
                "CREATE TABLE `pending_sales` (`clientTransactionId` TEXT NOT NULL, `shopUuid` TEXT NOT NULL, " +
                    "`posUserUuid` TEXT NOT NULL, `cashierName` TEXT NOT NULL, `offlineNumber` TEXT NOT NULL, " +
                    "`createdAt` INTEGER NOT NULL, `requestJson` TEXT NOT NULL, `detailJson` TEXT NOT NULL, " +
                    "`total` REAL NOT NULL, `toPay` REAL NOT NULL, `paid` REAL NOT NULL, `status` TEXT NOT NULL, " +
                    "`attempts` INTEGER NOT NULL, `lastError` TEXT, `lastErrorCode` TEXT, `serverReference` TEXT, " +
                    "`serverUuid` TEXT, `syncedAt` INTEGER, `note` TEXT, PRIMARY KEY(`clientTransactionId`))",
            )
            // A queued sale in pending status, for shop A and user u1, which must survive the
            // migration.
            v1.execSQL(
                "INSERT INTO pending_sales VALUES ('t1', 'A', 'u1', 'Awa', 'HLF2501010001', 1, '{}', '{}', " +
                    "500.0, 500.0, 500.0, 'pending', 0, NULL, NULL, NULL, NULL, NULL, NULL)",
            )
            // Setting the version to 1 is what makes Room treat this file as due for migration.
            v1.version = 1
        }

        val db = OfflineDatabase.get(context)
        assertEquals(listOf("HLF2501010001"), db.pendingSaleDao().pendingFor("A", "u1").map { it.offlineNumber })

        val holds = db.localHoldDao()
        holds.upsert(
            LocalHoldEntity("h1", "A", "u1", "Table 2", null, null, null, "[]", 0.0, 0.0, 0.0, 0.0, 0, 1, 1, "pending"),
        )
        // Same id h1, so this replaces the Table 2 hold.
        holds.upsert(
            LocalHoldEntity("h1", "A", "u1", "Table 3", null, null, null, "[]", 0.0, 0.0, 0.0, 0.0, 0, 1, 2, "pending"),
        )
        assertEquals(listOf("Table 3"), holds.pendingFor("A", "u1").map { it.label })

        val ops = db.pendingFinanceOpDao()
        ops.insert(PendingFinanceOpEntity("op1", "A", "u1", "Awa", "HLO2501010001", 1, "{}", "Caisse", null, null, "pending"))
        assertEquals(listOf("op1"), ops.observeUnsent("A").first().map { it.clientTransactionId })
        // Counts are per shop: the operation belongs to A, so B has none.
        assertEquals(0, ops.pendingCountFor("B", "u1"))
    }
}
