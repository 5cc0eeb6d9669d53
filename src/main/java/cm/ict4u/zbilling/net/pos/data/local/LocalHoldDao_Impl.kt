/*
 * Stores and reads rows of the local_holds table through Room's SQLite driver API, mapping each
 * row to and from a LocalHoldEntity with 21 columns. Writes go through an insert adapter built
 * once in the constructor, which replaces a conflicting row, and through two DELETE statements.
 * Reads prepare a statement, bind the shop or user keys, look up each column index by name, then
 * step through the rows and rebuild entities field by field. Every call runs in performSuspending
 * on the RoomDatabase held in __db, and every prepared statement is closed in a finally block
 * whether stepping succeeds or throws. The status column drives the queries: 'pending' rows are
 * listed and counted per shop and user, rows not yet 'synced' are listed per shop, and 'synced'
 * rows older than a cutoff can be purged.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "RemoveRedundantQualifierName", "UNUSED_VARIABLE")
public class LocalHoldDao_Impl(
  __db: RoomDatabase,
) : LocalHoldDao {
  /**
   * The database every method opens its connection from; the constructor parameter is copied here
   * in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by upsert; it holds the INSERT statement text and the order in which
   * entity fields are bound to it.
   */
  private val __insertAdapterOfLocalHoldEntity: EntityInsertAdapter<LocalHoldEntity>
  init {
    this.__db = __db
    // The SQL and bind below must agree on the column order: the Nth column in the INSERT list
    // receives the value bound at index N, counting from 1. Adding, removing or reordering an
    // entity field means changing both the column list and every bind index after the change.
    this.__insertAdapterOfLocalHoldEntity = object : EntityInsertAdapter<LocalHoldEntity>() {
      // OR REPLACE means a row that clashes with an existing one on a unique or primary key
      // constraint deletes the old row and inserts this one, so saving the same hold twice
      // overwrites it instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `local_holds` (`id`,`shopUuid`,`posUserUuid`,`label`,`customerUuid`,`customerName`,`customerTaxMode`,`itemsJson`,`subtotal`,`taxTotal`,`total`,`toPay`,`itemCount`,`createdAt`,`updatedAt`,`status`,`serverUuid`,`serverReference`,`attempts`,`lastError`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Non-null fields are bound directly; each nullable field is checked first and bound with
      // bindNull when absent, because the typed bind calls take non-null values.
      protected override fun bind(statement: SQLiteStatement, entity: LocalHoldEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.shopUuid)
        statement.bindText(3, entity.posUserUuid)
        // Example: a hold with no label binds NULL at index 4, and find later reads that NULL back
        // as a null label because it checks isNull before getText.
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLabel)
        }
        val _tmpCustomerUuid: String? = entity.customerUuid
        if (_tmpCustomerUuid == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCustomerUuid)
        }
        val _tmpCustomerName: String? = entity.customerName
        if (_tmpCustomerName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCustomerName)
        }
        val _tmpCustomerTaxMode: String? = entity.customerTaxMode
        if (_tmpCustomerTaxMode == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpCustomerTaxMode)
        }
        // The cart lines are stored as one JSON string in a single column; this class never parses
        // it and passes the text through unchanged in both directions.
        statement.bindText(8, entity.itemsJson)
        // The four money amounts are stored as SQLite REAL values through bindDouble and read back
        // with getDouble, so they keep floating-point precision and rounding.
        statement.bindDouble(9, entity.subtotal)
        statement.bindDouble(10, entity.taxTotal)
        statement.bindDouble(11, entity.total)
        statement.bindDouble(12, entity.toPay)
        // SQLite integers are 64-bit, so the Int count is widened here; the readers narrow it back
        // with toInt, which keeps only the low 32 bits if a stored value ever exceeds Int range.
        statement.bindLong(13, entity.itemCount.toLong())
        // createdAt and updatedAt are bound as plain longs; the read queries sort on them, so they
        // must be comparable values on the same scale.
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        statement.bindText(16, entity.status)
        val _tmpServerUuid: String? = entity.serverUuid
        if (_tmpServerUuid == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpServerUuid)
        }
        val _tmpServerReference: String? = entity.serverReference
        if (_tmpServerReference == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpServerReference)
        }
        // Like itemCount, attempts is widened to a long for storage and narrowed with toInt when
        // read.
        statement.bindLong(19, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpLastError)
        }
        // A null syncedAt is stored as SQL NULL; deleteSyncedBefore compares it with <, which
        // never matches NULL, so such rows are never purged by that method.
        val _tmpSyncedAt: Long? = entity.syncedAt
        if (_tmpSyncedAt == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpSyncedAt)
        }
      }
    }
  }

  /**
   * Runs the insert adapter on a writable connection; the flags passed to performSuspending mark
   * the call as not read-only and wrap it in a transaction.
   */
  public override suspend fun upsert(hold: LocalHoldEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalHoldEntity.insert(_connection, hold)
  }

  /**
   * Returns the single row with the given id, or null when none exists.
   */
  public override suspend fun find(id: String): LocalHoldEntity? {
    val _sql: String = "SELECT * FROM local_holds WHERE id = ?"
    // The flags mark this read as read-only and run it without an explicit transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally guarantees the statement is closed even when a column lookup or a read
      // throws.
      try {
        // The query has one placeholder, so the id is bound at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are resolved by name because SELECT * gives no fixed column order;
        // getColumnIndexOrThrow throws if the table no longer has one of these columns, instead of
        // reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCustomerUuid: Int = getColumnIndexOrThrow(_stmt, "customerUuid")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfCustomerTaxMode: Int = getColumnIndexOrThrow(_stmt, "customerTaxMode")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfSubtotal: Int = getColumnIndexOrThrow(_stmt, "subtotal")
        val _columnIndexOfTaxTotal: Int = getColumnIndexOrThrow(_stmt, "taxTotal")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfToPay: Int = getColumnIndexOrThrow(_stmt, "toPay")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfServerReference: Int = getColumnIndexOrThrow(_stmt, "serverReference")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        // Only one step is taken, so if several rows ever matched the id, only the first returned
        // by SQLite would be mapped.
        val _result: LocalHoldEntity?
        if (_stmt.step()) {
          val _tmpId: String
          // Columns declared non-null on the entity are read without an isNull check, so a NULL in
          // one of them is read as the driver's default for that type rather than being rejected
          // here.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          val _tmpCustomerUuid: String?
          if (_stmt.isNull(_columnIndexOfCustomerUuid)) {
            _tmpCustomerUuid = null
          } else {
            _tmpCustomerUuid = _stmt.getText(_columnIndexOfCustomerUuid)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpCustomerTaxMode: String?
          if (_stmt.isNull(_columnIndexOfCustomerTaxMode)) {
            _tmpCustomerTaxMode = null
          } else {
            _tmpCustomerTaxMode = _stmt.getText(_columnIndexOfCustomerTaxMode)
          }
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpSubtotal: Double
          _tmpSubtotal = _stmt.getDouble(_columnIndexOfSubtotal)
          val _tmpTaxTotal: Double
          _tmpTaxTotal = _stmt.getDouble(_columnIndexOfTaxTotal)
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          val _tmpToPay: Double
          _tmpToPay = _stmt.getDouble(_columnIndexOfToPay)
          val _tmpItemCount: Int
          // Narrowed back from the 64-bit column value; for example a stored 3 becomes the Int 3.
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpServerReference: String?
          if (_stmt.isNull(_columnIndexOfServerReference)) {
            _tmpServerReference = null
          } else {
            _tmpServerReference = _stmt.getText(_columnIndexOfServerReference)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          // Arguments are passed by position, so this order must match the LocalHoldEntity
          // constructor; a swap between two fields of the same type would compile and silently mix
          // them up.
          _result = LocalHoldEntity(_tmpId,_tmpShopUuid,_tmpPosUserUuid,_tmpLabel,_tmpCustomerUuid,_tmpCustomerName,_tmpCustomerTaxMode,_tmpItemsJson,_tmpSubtotal,_tmpTaxTotal,_tmpTotal,_tmpToPay,_tmpItemCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpStatus,_tmpServerUuid,_tmpServerReference,_tmpAttempts,_tmpLastError,_tmpSyncedAt)
        } else {
          // No matching row gives a null result rather than an exception.
          _result = null
        }
        _result
      } finally {
        // Closing here releases the prepared statement whether the result was built, was null, or
        // the mapping threw.
        _stmt.close()
      }
    }
  }

  /**
   * Lists every hold of a shop that has not been marked synced, from every POS user, newest change
   * first.
   */
  public override suspend fun unsentForShop(shopUuid: String): List<LocalHoldEntity> {
    // != 'synced' catches every other status value, so pending and any other non-synced rows are
    // included; ordering by updatedAt DESC puts the most recently modified hold first.
    val _sql: String = "SELECT * FROM local_holds WHERE shopUuid = ? AND status != 'synced' ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only the shop is bound; the status filter is written into the SQL text.
        _stmt.bindText(_argIndex, shopUuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCustomerUuid: Int = getColumnIndexOrThrow(_stmt, "customerUuid")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfCustomerTaxMode: Int = getColumnIndexOrThrow(_stmt, "customerTaxMode")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfSubtotal: Int = getColumnIndexOrThrow(_stmt, "subtotal")
        val _columnIndexOfTaxTotal: Int = getColumnIndexOrThrow(_stmt, "taxTotal")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfToPay: Int = getColumnIndexOrThrow(_stmt, "toPay")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfServerReference: Int = getColumnIndexOrThrow(_stmt, "serverReference")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        // An empty list, not null, is returned when no row matches.
        val _result: MutableList<LocalHoldEntity> = mutableListOf()
        // Each step moves to the next row; the column indexes found above stay valid for every row
        // because they come from the same statement.
        while (_stmt.step()) {
          val _item: LocalHoldEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          val _tmpCustomerUuid: String?
          if (_stmt.isNull(_columnIndexOfCustomerUuid)) {
            _tmpCustomerUuid = null
          } else {
            _tmpCustomerUuid = _stmt.getText(_columnIndexOfCustomerUuid)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpCustomerTaxMode: String?
          if (_stmt.isNull(_columnIndexOfCustomerTaxMode)) {
            _tmpCustomerTaxMode = null
          } else {
            _tmpCustomerTaxMode = _stmt.getText(_columnIndexOfCustomerTaxMode)
          }
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpSubtotal: Double
          _tmpSubtotal = _stmt.getDouble(_columnIndexOfSubtotal)
          val _tmpTaxTotal: Double
          _tmpTaxTotal = _stmt.getDouble(_columnIndexOfTaxTotal)
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          val _tmpToPay: Double
          _tmpToPay = _stmt.getDouble(_columnIndexOfToPay)
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpServerReference: String?
          if (_stmt.isNull(_columnIndexOfServerReference)) {
            _tmpServerReference = null
          } else {
            _tmpServerReference = _stmt.getText(_columnIndexOfServerReference)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          // Same positional mapping as in find; a change to the entity's fields must be made in
          // all three readers.
          _item = LocalHoldEntity(_tmpId,_tmpShopUuid,_tmpPosUserUuid,_tmpLabel,_tmpCustomerUuid,_tmpCustomerName,_tmpCustomerTaxMode,_tmpItemsJson,_tmpSubtotal,_tmpTaxTotal,_tmpTotal,_tmpToPay,_tmpItemCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpStatus,_tmpServerUuid,_tmpServerReference,_tmpAttempts,_tmpLastError,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the 'pending' holds of one POS user in one shop, oldest first, giving callers a
   * first-created-first-handled order.
   */
  public override suspend fun pendingFor(shopUuid: String, posUserUuid: String): List<LocalHoldEntity> {
    // Unlike unsentForShop this matches the exact status 'pending', so rows with any other status
    // are left out, and it sorts by createdAt ascending rather than by last update.
    val _sql: String = "SELECT * FROM local_holds WHERE shopUuid = ? AND posUserUuid = ? AND status = 'pending' ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        // The second placeholder takes the user, so the bind order must follow the order of the ?
        // marks in the SQL.
        _argIndex = 2
        _stmt.bindText(_argIndex, posUserUuid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfCustomerUuid: Int = getColumnIndexOrThrow(_stmt, "customerUuid")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfCustomerTaxMode: Int = getColumnIndexOrThrow(_stmt, "customerTaxMode")
        val _columnIndexOfItemsJson: Int = getColumnIndexOrThrow(_stmt, "itemsJson")
        val _columnIndexOfSubtotal: Int = getColumnIndexOrThrow(_stmt, "subtotal")
        val _columnIndexOfTaxTotal: Int = getColumnIndexOrThrow(_stmt, "taxTotal")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfToPay: Int = getColumnIndexOrThrow(_stmt, "toPay")
        val _columnIndexOfItemCount: Int = getColumnIndexOrThrow(_stmt, "itemCount")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfServerReference: Int = getColumnIndexOrThrow(_stmt, "serverReference")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<LocalHoldEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalHoldEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          val _tmpCustomerUuid: String?
          if (_stmt.isNull(_columnIndexOfCustomerUuid)) {
            _tmpCustomerUuid = null
          } else {
            _tmpCustomerUuid = _stmt.getText(_columnIndexOfCustomerUuid)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpCustomerTaxMode: String?
          if (_stmt.isNull(_columnIndexOfCustomerTaxMode)) {
            _tmpCustomerTaxMode = null
          } else {
            _tmpCustomerTaxMode = _stmt.getText(_columnIndexOfCustomerTaxMode)
          }
          val _tmpItemsJson: String
          _tmpItemsJson = _stmt.getText(_columnIndexOfItemsJson)
          val _tmpSubtotal: Double
          _tmpSubtotal = _stmt.getDouble(_columnIndexOfSubtotal)
          val _tmpTaxTotal: Double
          _tmpTaxTotal = _stmt.getDouble(_columnIndexOfTaxTotal)
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          val _tmpToPay: Double
          _tmpToPay = _stmt.getDouble(_columnIndexOfToPay)
          val _tmpItemCount: Int
          _tmpItemCount = _stmt.getLong(_columnIndexOfItemCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpServerReference: String?
          if (_stmt.isNull(_columnIndexOfServerReference)) {
            _tmpServerReference = null
          } else {
            _tmpServerReference = _stmt.getText(_columnIndexOfServerReference)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item = LocalHoldEntity(_tmpId,_tmpShopUuid,_tmpPosUserUuid,_tmpLabel,_tmpCustomerUuid,_tmpCustomerName,_tmpCustomerTaxMode,_tmpItemsJson,_tmpSubtotal,_tmpTaxTotal,_tmpTotal,_tmpToPay,_tmpItemCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpStatus,_tmpServerUuid,_tmpServerReference,_tmpAttempts,_tmpLastError,_tmpSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the same rows that pendingFor would return, without loading them.
   */
  public override suspend fun pendingCountFor(shopUuid: String, posUserUuid: String): Int {
    // The WHERE clause matches pendingFor exactly, so for the same shop and user the count equals
    // that list's size when both run on unchanged data.
    val _sql: String = "SELECT COUNT(*) FROM local_holds WHERE shopUuid = ? AND posUserUuid = ? AND status = 'pending'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, posUserUuid)
        val _result: Int
        // An aggregate COUNT(*) always yields one row, even when no hold matches, in which case it
        // holds 0.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the only result column, so it is read at index 0 and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback that also yields 0, keeping the result non-null if no row is produced.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the hold with the given id inside a write transaction; an id that does not exist
   * deletes nothing and raises no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM local_holds WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // A single step runs the DELETE; it returns no rows, so its result is not needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Purges holds already marked 'synced' whose sync time is strictly earlier than the cutoff.
   */
  public override suspend fun deleteSyncedBefore(before: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM local_holds WHERE status = 'synced' AND syncedAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Example: with before = 1000, a synced row with syncedAt 999 is deleted, one with syncedAt
      // 1000 is kept, and a synced row whose syncedAt is NULL is kept because the comparison with
      // NULL is never true.
      _stmt.bindLong(_argIndex, before)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the type converter classes this DAO relies on.
   */
  public companion object {
    /**
     * Empty because every column binds directly as text, real or integer, so no custom conversion
     * is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
