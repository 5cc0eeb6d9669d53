package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class OfflineDatabase_Impl : OfflineDatabase() {
  private val _pendingSaleDao: Lazy<PendingSaleDao> = lazy {
    PendingSaleDao_Impl(this)
  }

  private val _localHoldDao: Lazy<LocalHoldDao> = lazy {
    LocalHoldDao_Impl(this)
  }

  private val _pendingFinanceOpDao: Lazy<PendingFinanceOpDao> = lazy {
    PendingFinanceOpDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "5fa4f0198374b2e4a08a8a994553338e", "f40a55f4d9b53e6476d7cef7e17d4749") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_sales` (`clientTransactionId` TEXT NOT NULL, `shopUuid` TEXT NOT NULL, `posUserUuid` TEXT NOT NULL, `cashierName` TEXT NOT NULL, `offlineNumber` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `requestJson` TEXT NOT NULL, `detailJson` TEXT NOT NULL, `total` REAL NOT NULL, `toPay` REAL NOT NULL, `paid` REAL NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `lastErrorCode` TEXT, `serverReference` TEXT, `serverUuid` TEXT, `syncedAt` INTEGER, `note` TEXT, PRIMARY KEY(`clientTransactionId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_holds` (`id` TEXT NOT NULL, `shopUuid` TEXT NOT NULL, `posUserUuid` TEXT NOT NULL, `label` TEXT, `customerUuid` TEXT, `customerName` TEXT, `customerTaxMode` TEXT, `itemsJson` TEXT NOT NULL, `subtotal` REAL NOT NULL, `taxTotal` REAL NOT NULL, `total` REAL NOT NULL, `toPay` REAL NOT NULL, `itemCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `serverUuid` TEXT, `serverReference` TEXT, `attempts` INTEGER NOT NULL, `lastError` TEXT, `syncedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_finance_ops` (`clientTransactionId` TEXT NOT NULL, `shopUuid` TEXT NOT NULL, `posUserUuid` TEXT NOT NULL, `operatorName` TEXT NOT NULL, `offlineNumber` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `requestJson` TEXT NOT NULL, `accountName` TEXT NOT NULL, `accountMode` TEXT, `partnerName` TEXT, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `lastErrorCode` TEXT, `serverUuid` TEXT, `serverNumber` TEXT, `syncedAt` INTEGER, PRIMARY KEY(`clientTransactionId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5fa4f0198374b2e4a08a8a994553338e')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `pending_sales`")
        connection.execSQL("DROP TABLE IF EXISTS `local_holds`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_finance_ops`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPendingSales: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSales.put("clientTransactionId", TableInfo.Column("clientTransactionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("shopUuid", TableInfo.Column("shopUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("posUserUuid", TableInfo.Column("posUserUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("cashierName", TableInfo.Column("cashierName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("offlineNumber", TableInfo.Column("offlineNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("requestJson", TableInfo.Column("requestJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("detailJson", TableInfo.Column("detailJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("total", TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("toPay", TableInfo.Column("toPay", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("paid", TableInfo.Column("paid", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("serverReference", TableInfo.Column("serverReference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("serverUuid", TableInfo.Column("serverUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSales.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingSales: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSales: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingSales: TableInfo = TableInfo("pending_sales", _columnsPendingSales, _foreignKeysPendingSales, _indicesPendingSales)
        val _existingPendingSales: TableInfo = read(connection, "pending_sales")
        if (!_infoPendingSales.equals(_existingPendingSales)) {
          return RoomOpenDelegate.ValidationResult(false, "pending_sales(cm.ict4u.zbilling.net.pos.data.local.PendingSaleEntity).\n Expected:\n" + _infoPendingSales + "\n Found:\n" + _existingPendingSales)
        }
        val _columnsLocalHolds: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocalHolds.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("shopUuid", TableInfo.Column("shopUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("posUserUuid", TableInfo.Column("posUserUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("label", TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("customerUuid", TableInfo.Column("customerUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("customerName", TableInfo.Column("customerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("customerTaxMode", TableInfo.Column("customerTaxMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("itemsJson", TableInfo.Column("itemsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("subtotal", TableInfo.Column("subtotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("taxTotal", TableInfo.Column("taxTotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("total", TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("toPay", TableInfo.Column("toPay", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("itemCount", TableInfo.Column("itemCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("serverUuid", TableInfo.Column("serverUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("serverReference", TableInfo.Column("serverReference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalHolds.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalHolds: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalHolds: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalHolds: TableInfo = TableInfo("local_holds", _columnsLocalHolds, _foreignKeysLocalHolds, _indicesLocalHolds)
        val _existingLocalHolds: TableInfo = read(connection, "local_holds")
        if (!_infoLocalHolds.equals(_existingLocalHolds)) {
          return RoomOpenDelegate.ValidationResult(false, "local_holds(cm.ict4u.zbilling.net.pos.data.local.LocalHoldEntity).\n Expected:\n" + _infoLocalHolds + "\n Found:\n" + _existingLocalHolds)
        }
        val _columnsPendingFinanceOps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingFinanceOps.put("clientTransactionId", TableInfo.Column("clientTransactionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("shopUuid", TableInfo.Column("shopUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("posUserUuid", TableInfo.Column("posUserUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("operatorName", TableInfo.Column("operatorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("offlineNumber", TableInfo.Column("offlineNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("requestJson", TableInfo.Column("requestJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("accountName", TableInfo.Column("accountName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("accountMode", TableInfo.Column("accountMode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("partnerName", TableInfo.Column("partnerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("serverUuid", TableInfo.Column("serverUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("serverNumber", TableInfo.Column("serverNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingFinanceOps.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingFinanceOps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingFinanceOps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingFinanceOps: TableInfo = TableInfo("pending_finance_ops", _columnsPendingFinanceOps, _foreignKeysPendingFinanceOps, _indicesPendingFinanceOps)
        val _existingPendingFinanceOps: TableInfo = read(connection, "pending_finance_ops")
        if (!_infoPendingFinanceOps.equals(_existingPendingFinanceOps)) {
          return RoomOpenDelegate.ValidationResult(false, "pending_finance_ops(cm.ict4u.zbilling.net.pos.data.local.PendingFinanceOpEntity).\n Expected:\n" + _infoPendingFinanceOps + "\n Found:\n" + _existingPendingFinanceOps)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_sales","local_holds","pending_finance_ops")
  }

  public override fun clearAllTables(): Unit {
    super.performClear(false, "pending_sales","local_holds","pending_finance_ops")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PendingSaleDao::class, PendingSaleDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocalHoldDao::class, LocalHoldDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingFinanceOpDao::class, PendingFinanceOpDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun pendingSaleDao(): PendingSaleDao = _pendingSaleDao.value

  public override fun localHoldDao(): LocalHoldDao = _localHoldDao.value

  public override fun pendingFinanceOpDao(): PendingFinanceOpDao = _pendingFinanceOpDao.value
}
