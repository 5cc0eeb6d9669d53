/*
 * Stores offline point-of-sale sales in the SQLite table pending_sales through Room, implementing
 * PendingSaleDao on the RoomDatabase passed to the constructor. Writes go through two adapter
 * objects. The insert adapter drops a row that conflicts with an existing one. The update adapter
 * rewrites every column of the row whose clientTransactionId matches. Each read prepares a
 * statement on a connection from performSuspending or createFlow, binds its arguments, maps each
 * result row's 19 columns into a PendingSaleEntity, and closes the statement in a finally block.
 * The two observe methods return Flows that run their query again whenever pending_sales is
 * reported changed, while the suspend methods run once per call.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Turns off lint rules on naming and line length that the underscore-prefixed names and long SQL
 * strings in this class would otherwise trip.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming", "ktlint:standard:trailing-comma-on-declaration-site", "ktlint:standard:trailing-comma-on-call-site", "ktlint:standard:no-consecutive-comments")
class PendingSaleDao_Impl(
  __db: RoomDatabase,
) : PendingSaleDao {
  /**
   * Every method runs against this database: performSuspending and createFlow take it to get a
   * connection, and createFlow also uses it to learn when pending_sales changes.
   */
  private val __db: RoomDatabase = __db
  
  /**
   * Holds the insert SQL and the binding logic for one entity; insert() passes in the connection,
   * so the adapter never opens one itself.
   */
  private val __insertAdapterOfPendingSaleEntity: EntityInsertAdapter<PendingSaleEntity> = object : 
      EntityInsertAdapter<PendingSaleEntity>() {
    // OR IGNORE makes SQLite skip a row that would break a constraint instead of raising an error,
    // so inserting a sale that collides with a stored one leaves the stored row unchanged and
    // insert() still returns normally.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `pending_sales` (`clientTransactionId`,`shopUuid`,`posUserUuid`,`cashierName`,`offlineNumber`,`createdAt`,`requestJson`,`detailJson`,`total`,`toPay`,`paid`,`status`,`attempts`,`lastError`,`lastErrorCode`,`serverReference`,`serverUuid`,`syncedAt`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholders are 1-based and must follow the column list in createQuery exactly: indexes 1
    // to 13 hold non-null fields and 14 to 19 the nullable ones, so reordering either side without
    // the other writes values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: PendingSaleEntity) {
      statement.bindText(1, entity.clientTransactionId)
      statement.bindText(2, entity.shopUuid)
      statement.bindText(3, entity.posUserUuid)
      statement.bindText(4, entity.cashierName)
      statement.bindText(5, entity.offlineNumber)
      statement.bindLong(6, entity.createdAt)
      statement.bindText(7, entity.requestJson)
      statement.bindText(8, entity.detailJson)
      statement.bindDouble(9, entity.total)
      statement.bindDouble(10, entity.toPay)
      statement.bindDouble(11, entity.paid)
      statement.bindText(12, entity.status)
      // attempts is an Int but bindLong takes a Long, so the value is widened; this loses nothing.
      statement.bindLong(13, entity.attempts.toLong())
      // Each nullable field is copied to a local and branched on, because bindText and bindLong
      // take only non-null values and a SQL NULL has to be bound explicitly with bindNull.
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpLastError)
      }
      val _tmpLastErrorCode: String? = entity.lastErrorCode
      if (_tmpLastErrorCode == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpLastErrorCode)
      }
      val _tmpServerReference: String? = entity.serverReference
      if (_tmpServerReference == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpServerReference)
      }
      val _tmpServerUuid: String? = entity.serverUuid
      if (_tmpServerUuid == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpServerUuid)
      }
      // syncedAt is a nullable Long, so it is stored either as an integer or as NULL;
      // deleteSyncedBefore relies on this column.
      val _tmpSyncedAt: Long? = entity.syncedAt
      if (_tmpSyncedAt == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpSyncedAt)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpNote)
      }
    }
  }

  /**
   * Holds the update SQL for one entity; handle() in update() runs it on the caller's connection.
   */
  private val __updateAdapterOfPendingSaleEntity: EntityDeleteOrUpdateAdapter<PendingSaleEntity> = object : EntityDeleteOrUpdateAdapter<PendingSaleEntity>() {
    // OR ABORT means a constraint violation stops this statement, undoes its changes and raises an
    // error instead of skipping the row, unlike the OR IGNORE used by insert.
    protected override fun createQuery(): String = "UPDATE OR ABORT `pending_sales` SET `clientTransactionId` = ?,`shopUuid` = ?,`posUserUuid` = ?,`cashierName` = ?,`offlineNumber` = ?,`createdAt` = ?,`requestJson` = ?,`detailJson` = ?,`total` = ?,`toPay` = ?,`paid` = ?,`status` = ?,`attempts` = ?,`lastError` = ?,`lastErrorCode` = ?,`serverReference` = ?,`serverUuid` = ?,`syncedAt` = ?,`note` = ? WHERE `clientTransactionId` = ?"

    // Indexes 1 to 19 bind exactly as in the insert adapter, so the SET list and the INSERT column
    // list must stay in the same order.
    protected override fun bind(statement: SQLiteStatement, entity: PendingSaleEntity) {
      statement.bindText(1, entity.clientTransactionId)
      statement.bindText(2, entity.shopUuid)
      statement.bindText(3, entity.posUserUuid)
      statement.bindText(4, entity.cashierName)
      statement.bindText(5, entity.offlineNumber)
      statement.bindLong(6, entity.createdAt)
      statement.bindText(7, entity.requestJson)
      statement.bindText(8, entity.detailJson)
      statement.bindDouble(9, entity.total)
      statement.bindDouble(10, entity.toPay)
      statement.bindDouble(11, entity.paid)
      statement.bindText(12, entity.status)
      statement.bindLong(13, entity.attempts.toLong())
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpLastError)
      }
      val _tmpLastErrorCode: String? = entity.lastErrorCode
      if (_tmpLastErrorCode == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpLastErrorCode)
      }
      val _tmpServerReference: String? = entity.serverReference
      if (_tmpServerReference == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpServerReference)
      }
      val _tmpServerUuid: String? = entity.serverUuid
      if (_tmpServerUuid == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpServerUuid)
      }
      val _tmpSyncedAt: Long? = entity.syncedAt
      if (_tmpSyncedAt == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpSyncedAt)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpNote)
      }
      // The 20th placeholder is the WHERE key, bound to the same clientTransactionId as index 1,
      // so the row is found by the entity's own key; if no stored row has that key, nothing is
      // updated and no error is raised.
      statement.bindText(20, entity.clientTransactionId)
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction, so the insert either fully
   * applies or not at all.
   */
  public override suspend fun insert(sale: PendingSaleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingSaleEntity.insert(_connection, sale)
  }

  /**
   * Runs in a write transaction like insert; handle() reports how many rows changed, but the
   * result here is Unit, so that count does not reach the caller.
   */
  public override suspend fun update(sale: PendingSaleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPendingSaleEntity.handle(_connection, sale)
  }

  /**
   * Looks up one sale by clientTransactionId on a read-only connection without a transaction;
   * returns null when no row matches.
   */
  public override suspend fun find(id: String): PendingSaleEntity? {
    val _sql: String = "SELECT * FROM pending_sales WHERE clientTransactionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the id; text binding matches the TEXT comparison in the WHERE
        // clause.
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name because SELECT * fixes no order in this code;
        // getColumnIndexOrThrow fails fast if the table lacks any expected column, for example
        // after a schema change.
        val _columnIndexOfClientTransactionId: Int = getColumnIndexOrThrow(_stmt, "clientTransactionId")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfCashierName: Int = getColumnIndexOrThrow(_stmt, "cashierName")
        val _columnIndexOfOfflineNumber: Int = getColumnIndexOrThrow(_stmt, "offlineNumber")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfToPay: Int = getColumnIndexOrThrow(_stmt, "toPay")
        val _columnIndexOfPaid: Int = getColumnIndexOrThrow(_stmt, "paid")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfServerReference: Int = getColumnIndexOrThrow(_stmt, "serverReference")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _result: PendingSaleEntity?
        if (_stmt.step()) {
          val _tmpClientTransactionId: String
          _tmpClientTransactionId = _stmt.getText(_columnIndexOfClientTransactionId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpCashierName: String
          _tmpCashierName = _stmt.getText(_columnIndexOfCashierName)
          val _tmpOfflineNumber: String
          _tmpOfflineNumber = _stmt.getText(_columnIndexOfOfflineNumber)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpDetailJson: String
          _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          val _tmpToPay: Double
          _tmpToPay = _stmt.getDouble(_columnIndexOfToPay)
          val _tmpPaid: Double
          _tmpPaid = _stmt.getDouble(_columnIndexOfPaid)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          // The stored integer is read as a Long and narrowed to Int to fit the entity's field.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpServerReference: String?
          if (_stmt.isNull(_columnIndexOfServerReference)) {
            _tmpServerReference = null
          } else {
            _tmpServerReference = _stmt.getText(_columnIndexOfServerReference)
          }
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          _result = PendingSaleEntity(
              clientTransactionId = _tmpClientTransactionId,
              shopUuid = _tmpShopUuid,
              posUserUuid = _tmpPosUserUuid,
              cashierName = _tmpCashierName,
              offlineNumber = _tmpOfflineNumber,
              createdAt = _tmpCreatedAt,
              requestJson = _tmpRequestJson,
              detailJson = _tmpDetailJson,
              total = _tmpTotal,
              toPay = _tmpToPay,
              paid = _tmpPaid,
              status = _tmpStatus,
              attempts = _tmpAttempts,
              lastError = _tmpLastError,
              lastErrorCode = _tmpLastErrorCode,
              serverReference = _tmpServerReference,
              serverUuid = _tmpServerUuid,
              syncedAt = _tmpSyncedAt,
              note = _tmpNote,
          )
        } else {
          // Reached when step() finds no row, for example an id never inserted or already deleted.
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally frees the statement even if a column lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of all sales for one shop, newest first. createFlow runs the query when
   * collected and again each time pending_sales is reported changed, so collectors see inserts,
   * updates and deletes without polling.
   */
  public override fun observeForShop(shopUuid: String): Flow<List<PendingSaleEntity>> {
    val _sql: String = "SELECT * FROM pending_sales WHERE shopUuid = ? ORDER BY createdAt DESC"
    // The false argument means the query runs without a transaction; the table array lists which
    // table changes trigger a new run.
    return createFlow(__db, false, arrayOf("pending_sales")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        val _columnIndexOfClientTransactionId: Int = getColumnIndexOrThrow(_stmt, "clientTransactionId")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfCashierName: Int = getColumnIndexOrThrow(_stmt, "cashierName")
        val _columnIndexOfOfflineNumber: Int = getColumnIndexOrThrow(_stmt, "offlineNumber")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfToPay: Int = getColumnIndexOrThrow(_stmt, "toPay")
        val _columnIndexOfPaid: Int = getColumnIndexOrThrow(_stmt, "paid")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfServerReference: Int = getColumnIndexOrThrow(_stmt, "serverReference")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        // A fresh list is built on every run, so a shop with no sales emits an empty list, not
        // null.
        val _result: MutableList<PendingSaleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingSaleEntity
          val _tmpClientTransactionId: String
          _tmpClientTransactionId = _stmt.getText(_columnIndexOfClientTransactionId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpCashierName: String
          _tmpCashierName = _stmt.getText(_columnIndexOfCashierName)
          val _tmpOfflineNumber: String
          _tmpOfflineNumber = _stmt.getText(_columnIndexOfOfflineNumber)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpDetailJson: String
          _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          val _tmpToPay: Double
          _tmpToPay = _stmt.getDouble(_columnIndexOfToPay)
          val _tmpPaid: Double
          _tmpPaid = _stmt.getDouble(_columnIndexOfPaid)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpServerReference: String?
          if (_stmt.isNull(_columnIndexOfServerReference)) {
            _tmpServerReference = null
          } else {
            _tmpServerReference = _stmt.getText(_columnIndexOfServerReference)
          }
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          _item = PendingSaleEntity(
              clientTransactionId = _tmpClientTransactionId,
              shopUuid = _tmpShopUuid,
              posUserUuid = _tmpPosUserUuid,
              cashierName = _tmpCashierName,
              offlineNumber = _tmpOfflineNumber,
              createdAt = _tmpCreatedAt,
              requestJson = _tmpRequestJson,
              detailJson = _tmpDetailJson,
              total = _tmpTotal,
              toPay = _tmpToPay,
              paid = _tmpPaid,
              status = _tmpStatus,
              attempts = _tmpAttempts,
              lastError = _tmpLastError,
              lastErrorCode = _tmpLastErrorCode,
              serverReference = _tmpServerReference,
              serverUuid = _tmpServerUuid,
              syncedAt = _tmpSyncedAt,
              note = _tmpNote,
          )
          // Rows are appended in the order step() returns them, which the ORDER BY createdAt DESC
          // clause makes newest first.
          _result.add(_item)
        }
        // The whole list is emitted at once after every row has been read.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of how many sales one shop has in a given status, recomputed whenever
   * pending_sales changes.
   */
  public override fun observeCount(shopUuid: String, status: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pending_sales WHERE shopUuid = ? AND status = ?"
    return createFlow(__db, false, arrayOf("pending_sales")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        // Placeholders are bound in SQL order: 1 is shopUuid and 2 is status; swapping them would
        // silently count the wrong rows.
        _stmt.bindText(_argIndex, status)
        val _result: Int
        // COUNT(*) without GROUP BY always yields exactly one row, so a shop with no matching
        // sales gives 0 from that row; the else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column the query returns.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads one cashier's sales that are still in the literal status 'pending' for a shop, oldest
   * first, in one read-only query; rows in any other status are never returned.
   */
  public override suspend fun pendingFor(shopUuid: String, posUserUuid: String): List<PendingSaleEntity> {
    // ORDER BY createdAt has no direction, so it sorts ascending: with createdAt values 5, 2 and
    // 9, the rows come back as 2, 5, 9.
    val _sql: String = "SELECT * FROM pending_sales WHERE shopUuid = ? AND posUserUuid = ? AND status = 'pending' ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        // Index 2 is posUserUuid, matching the second placeholder in the WHERE clause.
        _stmt.bindText(_argIndex, posUserUuid)
        val _columnIndexOfClientTransactionId: Int = getColumnIndexOrThrow(_stmt, "clientTransactionId")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfCashierName: Int = getColumnIndexOrThrow(_stmt, "cashierName")
        val _columnIndexOfOfflineNumber: Int = getColumnIndexOrThrow(_stmt, "offlineNumber")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfToPay: Int = getColumnIndexOrThrow(_stmt, "toPay")
        val _columnIndexOfPaid: Int = getColumnIndexOrThrow(_stmt, "paid")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfServerReference: Int = getColumnIndexOrThrow(_stmt, "serverReference")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        // Empty when that cashier has no sale in status 'pending'.
        val _result: MutableList<PendingSaleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingSaleEntity
          val _tmpClientTransactionId: String
          _tmpClientTransactionId = _stmt.getText(_columnIndexOfClientTransactionId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpCashierName: String
          _tmpCashierName = _stmt.getText(_columnIndexOfCashierName)
          val _tmpOfflineNumber: String
          _tmpOfflineNumber = _stmt.getText(_columnIndexOfOfflineNumber)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpDetailJson: String
          _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          val _tmpTotal: Double
          _tmpTotal = _stmt.getDouble(_columnIndexOfTotal)
          val _tmpToPay: Double
          _tmpToPay = _stmt.getDouble(_columnIndexOfToPay)
          val _tmpPaid: Double
          _tmpPaid = _stmt.getDouble(_columnIndexOfPaid)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpServerReference: String?
          if (_stmt.isNull(_columnIndexOfServerReference)) {
            _tmpServerReference = null
          } else {
            _tmpServerReference = _stmt.getText(_columnIndexOfServerReference)
          }
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          _item = PendingSaleEntity(
              clientTransactionId = _tmpClientTransactionId,
              shopUuid = _tmpShopUuid,
              posUserUuid = _tmpPosUserUuid,
              cashierName = _tmpCashierName,
              offlineNumber = _tmpOfflineNumber,
              createdAt = _tmpCreatedAt,
              requestJson = _tmpRequestJson,
              detailJson = _tmpDetailJson,
              total = _tmpTotal,
              toPay = _tmpToPay,
              paid = _tmpPaid,
              status = _tmpStatus,
              attempts = _tmpAttempts,
              lastError = _tmpLastError,
              lastErrorCode = _tmpLastErrorCode,
              serverReference = _tmpServerReference,
              serverUuid = _tmpServerUuid,
              syncedAt = _tmpSyncedAt,
              note = _tmpNote,
          )
          // Appended in ascending createdAt order, as set by the SQL.
          _result.add(_item)
        }
        // The list is returned once, not as a Flow, so later table changes do not update it.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts one cashier's sales in one status for a shop, in a single read-only query and not as a
   * Flow.
   */
  public override suspend fun countFor(
    shopUuid: String,
    posUserUuid: String,
    status: String,
  ): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_sales WHERE shopUuid = ? AND posUserUuid = ? AND status = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, posUserUuid)
        _argIndex = 3
        // Three placeholders are bound in SQL order: shop, cashier, then status.
        _stmt.bindText(_argIndex, status)
        val _result: Int
        // As in observeCount, COUNT(*) returns one row even when nothing matches, so the result is
        // 0 in that case.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes rows whose status is 'synced' and whose syncedAt is strictly less than before, inside
   * a write transaction.
   */
  public override suspend fun deleteSyncedBefore(before: Long) {
    // The comparison is strict: with before = 1000, a synced row with syncedAt 999 is deleted and
    // one with syncedAt 1000 is kept. A row whose syncedAt is NULL never satisfies the comparison,
    // so it is always kept.
    val _sql: String = "DELETE FROM pending_sales WHERE status = 'synced' AND syncedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        // A single step() runs the DELETE; it returns no rows, and the number of deleted rows is
        // not read or returned.
        _stmt.step()
      } finally {
        // The statement is closed even if the delete throws, and the transaction opened by
        // performSuspending then does not commit.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps straight to String, Long, Double or Int, so
     * no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
