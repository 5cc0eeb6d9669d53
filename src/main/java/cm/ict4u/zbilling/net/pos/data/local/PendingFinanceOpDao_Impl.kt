/*
 * Keeps offline finance operations in the SQLite table `pending_finance_ops` through Room, one row
 * per clientTransactionId, and maps each row to and from PendingFinanceOpEntity field by field. An
 * operation enters with insert, which keeps the first row for an id and drops later duplicates. It
 * changes through update, which rewrites every column of the row with the same id. Callers can
 * read it back through find, through the pendingFor list and count for one shop and user, or
 * through the live observeUnsent stream for a whole shop. A row leaves through delete, or through
 * deleteSyncedBefore once its status is 'synced' and its syncedAt falls before a cutoff. All
 * methods share the one RoomDatabase passed in; writes run inside a transaction, and any write to
 * the table makes observeUnsent run its query again.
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
 * Implements PendingFinanceOpDao over the given RoomDatabase. The insert and update adapters below
 * are built once per instance and reused for every call, so their SQL and bind order are fixed for
 * the life of the object.
 */
public class PendingFinanceOpDao_Impl(
  private val db: RoomDatabase,
) : PendingFinanceOpDao {
  /**
   * Insert adapter using INSERT OR IGNORE. When the new row breaks a uniqueness constraint, such
   * as a duplicate clientTransactionId, the insert is skipped without an exception and the stored
   * row stays as it was. For that reason insert can never overwrite an operation; changed fields
   * must go through update.
   */
  private val insertAdapterOfPendingFinanceOpEntity:
      EntityInsertAdapter<PendingFinanceOpEntity> = object :
      EntityInsertAdapter<PendingFinanceOpEntity>() {
    // Lists 17 columns and 17 placeholders; placeholder N receives the value bound at index N in
    // bind, so adding or moving a column means changing both lists in the same order.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `pending_finance_ops` (`clientTransactionId`,`shopUuid`,`posUserUuid`,`operatorName`,`offlineNumber`,`createdAt`,`requestJson`,`accountName`,`accountMode`,`partnerName`,`status`,`attempts`,`lastError`,`lastErrorCode`,`serverUuid`,`serverNumber`,`syncedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds the entity's 17 fields to placeholders 1..17 in the column order of the INSERT.
    // Non-null properties are bound directly, and each nullable one is bound as SQL NULL when it
    // is null, so an absent value is stored as NULL rather than as text.
    protected override fun bind(statement: SQLiteStatement, entity: PendingFinanceOpEntity) {
      statement.bindText(1, entity.clientTransactionId)
      statement.bindText(2, entity.shopUuid)
      statement.bindText(3, entity.posUserUuid)
      statement.bindText(4, entity.operatorName)
      statement.bindText(5, entity.offlineNumber)
      // createdAt is stored as an integer, and it is the sort key for both observeUnsent (newest
      // first) and pendingFor (oldest first).
      statement.bindLong(6, entity.createdAt)
      statement.bindText(7, entity.requestJson)
      statement.bindText(8, entity.accountName)
      // bindText accepts only a non-null String, so each nullable field is copied to a local and
      // branches to bindNull when it is null.
      val _tmpAccountMode: String? = entity.accountMode
      if (_tmpAccountMode == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpAccountMode)
      }
      val _tmpPartnerName: String? = entity.partnerName
      if (_tmpPartnerName == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpPartnerName)
      }
      statement.bindText(11, entity.status)
      // attempts is an Int on the entity but is stored as a 64-bit integer; the readers below
      // narrow it back with toInt.
      statement.bindLong(12, entity.attempts.toLong())
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpLastError)
      }
      val _tmpLastErrorCode: String? = entity.lastErrorCode
      if (_tmpLastErrorCode == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpLastErrorCode)
      }
      val _tmpServerUuid: String? = entity.serverUuid
      if (_tmpServerUuid == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpServerUuid)
      }
      val _tmpServerNumber: String? = entity.serverNumber
      if (_tmpServerNumber == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpServerNumber)
      }
      // A null syncedAt is stored as NULL. In SQL, NULL < x is never true, so deleteSyncedBefore
      // never removes such a row, even when its status is 'synced'.
      val _tmpSyncedAt: Long? = entity.syncedAt
      if (_tmpSyncedAt == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpSyncedAt)
      }
    }
  }

  /**
   * Update adapter using UPDATE OR ABORT, keyed on clientTransactionId. If no row has that id,
   * nothing changes and no error is raised. If the update breaks a constraint, the statement is
   * aborted and the error reaches the caller of update.
   */
  private val updateAdapterOfPendingFinanceOpEntity:
      EntityDeleteOrUpdateAdapter<PendingFinanceOpEntity> = object :
      EntityDeleteOrUpdateAdapter<PendingFinanceOpEntity>() {
    // Sets all 17 columns, so every field of the entity passed in replaces the stored value,
    // including nulls. A caller must start from a complete entity (for example, one returned by
    // find) to avoid wiping columns.
    protected override fun createQuery(): String = "UPDATE OR ABORT `pending_finance_ops` SET `clientTransactionId` = ?,`shopUuid` = ?,`posUserUuid` = ?,`operatorName` = ?,`offlineNumber` = ?,`createdAt` = ?,`requestJson` = ?,`accountName` = ?,`accountMode` = ?,`partnerName` = ?,`status` = ?,`attempts` = ?,`lastError` = ?,`lastErrorCode` = ?,`serverUuid` = ?,`serverNumber` = ?,`syncedAt` = ? WHERE `clientTransactionId` = ?"

    // Placeholders 1..17 are bound exactly as in the insert adapter; placeholder 18 is the WHERE
    // key.
    protected override fun bind(statement: SQLiteStatement, entity: PendingFinanceOpEntity) {
      statement.bindText(1, entity.clientTransactionId)
      statement.bindText(2, entity.shopUuid)
      statement.bindText(3, entity.posUserUuid)
      statement.bindText(4, entity.operatorName)
      statement.bindText(5, entity.offlineNumber)
      statement.bindLong(6, entity.createdAt)
      statement.bindText(7, entity.requestJson)
      statement.bindText(8, entity.accountName)
      val _tmpAccountMode: String? = entity.accountMode
      if (_tmpAccountMode == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpAccountMode)
      }
      val _tmpPartnerName: String? = entity.partnerName
      if (_tmpPartnerName == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpPartnerName)
      }
      statement.bindText(11, entity.status)
      statement.bindLong(12, entity.attempts.toLong())
      val _tmpLastError: String? = entity.lastError
      if (_tmpLastError == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpLastError)
      }
      val _tmpLastErrorCode: String? = entity.lastErrorCode
      if (_tmpLastErrorCode == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpLastErrorCode)
      }
      val _tmpServerUuid: String? = entity.serverUuid
      if (_tmpServerUuid == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpServerUuid)
      }
      val _tmpServerNumber: String? = entity.serverNumber
      if (_tmpServerNumber == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpServerNumber)
      }
      val _tmpSyncedAt: Long? = entity.syncedAt
      if (_tmpSyncedAt == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, _tmpSyncedAt)
      }
      // The WHERE key and the SET value for clientTransactionId both come from the same entity
      // field. As a result, update always targets the row whose id equals the entity's id and
      // cannot move a row to a new id.
      statement.bindText(18, entity.clientTransactionId)
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction (read-only false, in-transaction
   * true); a duplicate id returns normally with no change.
   */
  public override suspend fun insert(op: PendingFinanceOpEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfPendingFinanceOpEntity.insert(_connection, op)
  }

  /**
   * handle reports how many rows it changed, but that count is dropped here, so a caller cannot
   * tell whether any row matched the id.
   */
  public override suspend fun update(op: PendingFinanceOpEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    updateAdapterOfPendingFinanceOpEntity.handle(_connection, op)
  }

  /**
   * Returns the operation whose clientTransactionId equals id, or null when there is none. It runs
   * on a read-only connection without a transaction.
   */
  public override suspend fun find(id: String): PendingFinanceOpEntity? {
    // SELECT * returns columns in table order, so each index below is looked up by name rather
    // than assumed from position.
    val _sql: String = "SELECT * FROM pending_finance_ops WHERE clientTransactionId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // getColumnIndexOrThrow throws when a column name is absent from the result, so a renamed
        // or dropped column fails here before any row is read.
        val _columnIndexOfClientTransactionId: Int =
            getColumnIndexOrThrow(_stmt, "clientTransactionId")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
        val _columnIndexOfOfflineNumber: Int = getColumnIndexOrThrow(_stmt, "offlineNumber")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfAccountMode: Int = getColumnIndexOrThrow(_stmt, "accountMode")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfServerNumber: Int = getColumnIndexOrThrow(_stmt, "serverNumber")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: PendingFinanceOpEntity?
        if (_stmt.step()) {
          val _tmpClientTransactionId: String
          // Columns that back non-null entity properties are read with no isNull check.
          _tmpClientTransactionId = _stmt.getText(_columnIndexOfClientTransactionId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpOperatorName: String
          _tmpOperatorName = _stmt.getText(_columnIndexOfOperatorName)
          val _tmpOfflineNumber: String
          _tmpOfflineNumber = _stmt.getText(_columnIndexOfOfflineNumber)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpAccountMode: String?
          if (_stmt.isNull(_columnIndexOfAccountMode)) {
            _tmpAccountMode = null
          } else {
            _tmpAccountMode = _stmt.getText(_columnIndexOfAccountMode)
          }
          val _tmpPartnerName: String?
          if (_stmt.isNull(_columnIndexOfPartnerName)) {
            _tmpPartnerName = null
          } else {
            _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpAttempts: Int
          // Reads the stored 64-bit value and narrows it to Int, matching the widening done when
          // it was bound.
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
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpServerNumber: String?
          if (_stmt.isNull(_columnIndexOfServerNumber)) {
            _tmpServerNumber = null
          } else {
            _tmpServerNumber = _stmt.getText(_columnIndexOfServerNumber)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _result = PendingFinanceOpEntity(
              clientTransactionId = _tmpClientTransactionId,
              shopUuid = _tmpShopUuid,
              posUserUuid = _tmpPosUserUuid,
              operatorName = _tmpOperatorName,
              offlineNumber = _tmpOfflineNumber,
              createdAt = _tmpCreatedAt,
              requestJson = _tmpRequestJson,
              accountName = _tmpAccountName,
              accountMode = _tmpAccountMode,
              partnerName = _tmpPartnerName,
              status = _tmpStatus,
              attempts = _tmpAttempts,
              lastError = _tmpLastError,
              lastErrorCode = _tmpLastErrorCode,
              serverUuid = _tmpServerUuid,
              serverNumber = _tmpServerNumber,
              syncedAt = _tmpSyncedAt,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits, as a Flow, every operation of the shop whose status is anything other than 'synced',
   * across all POS users, newest createdAt first. For example, rows for shop A with (createdAt
   * 100, 'pending'), (300, 'synced') and (200, 'pending') give [200, 100]. The list is built again
   * after each write to the table.
   */
  public override fun observeUnsent(shopUuid: String): Flow<List<PendingFinanceOpEntity>> {
    val _sql: String =
        "SELECT * FROM pending_finance_ops WHERE shopUuid = ? AND status != 'synced' ORDER BY createdAt DESC"
    // createFlow watches the table named in the array and runs the block again whenever a write
    // through this database invalidates that table; false means the query does not run inside a
    // transaction.
    return createFlow(db, false, arrayOf("pending_finance_ops")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, shopUuid)
        val _columnIndexOfClientTransactionId: Int =
            getColumnIndexOrThrow(_stmt, "clientTransactionId")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
        val _columnIndexOfOfflineNumber: Int = getColumnIndexOrThrow(_stmt, "offlineNumber")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfAccountMode: Int = getColumnIndexOrThrow(_stmt, "accountMode")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfServerNumber: Int = getColumnIndexOrThrow(_stmt, "serverNumber")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        // Starts empty, so a shop with no unsent rows emits an empty list, never null.
        val _result: MutableList<PendingFinanceOpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingFinanceOpEntity
          val _tmpClientTransactionId: String
          _tmpClientTransactionId = _stmt.getText(_columnIndexOfClientTransactionId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpOperatorName: String
          _tmpOperatorName = _stmt.getText(_columnIndexOfOperatorName)
          val _tmpOfflineNumber: String
          _tmpOfflineNumber = _stmt.getText(_columnIndexOfOfflineNumber)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpAccountMode: String?
          if (_stmt.isNull(_columnIndexOfAccountMode)) {
            _tmpAccountMode = null
          } else {
            _tmpAccountMode = _stmt.getText(_columnIndexOfAccountMode)
          }
          val _tmpPartnerName: String?
          if (_stmt.isNull(_columnIndexOfPartnerName)) {
            _tmpPartnerName = null
          } else {
            _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          }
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
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpServerNumber: String?
          if (_stmt.isNull(_columnIndexOfServerNumber)) {
            _tmpServerNumber = null
          } else {
            _tmpServerNumber = _stmt.getText(_columnIndexOfServerNumber)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item = PendingFinanceOpEntity(
              clientTransactionId = _tmpClientTransactionId,
              shopUuid = _tmpShopUuid,
              posUserUuid = _tmpPosUserUuid,
              operatorName = _tmpOperatorName,
              offlineNumber = _tmpOfflineNumber,
              createdAt = _tmpCreatedAt,
              requestJson = _tmpRequestJson,
              accountName = _tmpAccountName,
              accountMode = _tmpAccountMode,
              partnerName = _tmpPartnerName,
              status = _tmpStatus,
              attempts = _tmpAttempts,
              lastError = _tmpLastError,
              lastErrorCode = _tmpLastErrorCode,
              serverUuid = _tmpServerUuid,
              serverNumber = _tmpServerNumber,
              syncedAt = _tmpSyncedAt,
          )
          // Rows are appended in the order SQLite returns them, which keeps the createdAt DESC
          // order of the query.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only rows whose status is exactly 'pending' for one shop and one POS user, oldest
   * createdAt first. For example, pending rows created at 50, 10 and 30 come back as [10, 30, 50].
   * Rows with any other status, or for another user of the same shop, are left out.
   */
  public override suspend fun pendingFor(shopUuid: String, posUserUuid: String):
      List<PendingFinanceOpEntity> {
    val _sql: String =
        "SELECT * FROM pending_finance_ops WHERE shopUuid = ? AND posUserUuid = ? AND status = 'pending' ORDER BY createdAt"
    // Runs once on a read-only connection without a transaction and returns a plain list; unlike
    // observeUnsent, it does not update when the table changes.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, shopUuid)
        _stmt.bindText(2, posUserUuid)
        val _columnIndexOfClientTransactionId: Int =
            getColumnIndexOrThrow(_stmt, "clientTransactionId")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfPosUserUuid: Int = getColumnIndexOrThrow(_stmt, "posUserUuid")
        val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
        val _columnIndexOfOfflineNumber: Int = getColumnIndexOrThrow(_stmt, "offlineNumber")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
        val _columnIndexOfAccountName: Int = getColumnIndexOrThrow(_stmt, "accountName")
        val _columnIndexOfAccountMode: Int = getColumnIndexOrThrow(_stmt, "accountMode")
        val _columnIndexOfPartnerName: Int = getColumnIndexOrThrow(_stmt, "partnerName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
        val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
        val _columnIndexOfServerNumber: Int = getColumnIndexOrThrow(_stmt, "serverNumber")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        // An empty list is returned when nothing matches the shop, user and status.
        val _result: MutableList<PendingFinanceOpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingFinanceOpEntity
          val _tmpClientTransactionId: String
          _tmpClientTransactionId = _stmt.getText(_columnIndexOfClientTransactionId)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpPosUserUuid: String
          _tmpPosUserUuid = _stmt.getText(_columnIndexOfPosUserUuid)
          val _tmpOperatorName: String
          _tmpOperatorName = _stmt.getText(_columnIndexOfOperatorName)
          val _tmpOfflineNumber: String
          _tmpOfflineNumber = _stmt.getText(_columnIndexOfOfflineNumber)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpAccountName: String
          _tmpAccountName = _stmt.getText(_columnIndexOfAccountName)
          val _tmpAccountMode: String?
          if (_stmt.isNull(_columnIndexOfAccountMode)) {
            _tmpAccountMode = null
          } else {
            _tmpAccountMode = _stmt.getText(_columnIndexOfAccountMode)
          }
          val _tmpPartnerName: String?
          if (_stmt.isNull(_columnIndexOfPartnerName)) {
            _tmpPartnerName = null
          } else {
            _tmpPartnerName = _stmt.getText(_columnIndexOfPartnerName)
          }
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
          val _tmpServerUuid: String?
          if (_stmt.isNull(_columnIndexOfServerUuid)) {
            _tmpServerUuid = null
          } else {
            _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
          }
          val _tmpServerNumber: String?
          if (_stmt.isNull(_columnIndexOfServerNumber)) {
            _tmpServerNumber = null
          } else {
            _tmpServerNumber = _stmt.getText(_columnIndexOfServerNumber)
          }
          val _tmpSyncedAt: Long?
          if (_stmt.isNull(_columnIndexOfSyncedAt)) {
            _tmpSyncedAt = null
          } else {
            _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
          }
          _item = PendingFinanceOpEntity(
              clientTransactionId = _tmpClientTransactionId,
              shopUuid = _tmpShopUuid,
              posUserUuid = _tmpPosUserUuid,
              operatorName = _tmpOperatorName,
              offlineNumber = _tmpOfflineNumber,
              createdAt = _tmpCreatedAt,
              requestJson = _tmpRequestJson,
              accountName = _tmpAccountName,
              accountMode = _tmpAccountMode,
              partnerName = _tmpPartnerName,
              status = _tmpStatus,
              attempts = _tmpAttempts,
              lastError = _tmpLastError,
              lastErrorCode = _tmpLastErrorCode,
              serverUuid = _tmpServerUuid,
              serverNumber = _tmpServerNumber,
              syncedAt = _tmpSyncedAt,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows with the same shop, user and 'pending' filter as pendingFor, so between writes the
   * count equals the size of the list pendingFor would return.
   */
  public override suspend fun pendingCountFor(shopUuid: String, posUserUuid: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM pending_finance_ops WHERE shopUuid = ? AND posUserUuid = ? AND status = 'pending'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, shopUuid)
        _stmt.bindText(2, posUserUuid)
        val _result: Int
        // COUNT(*) yields exactly one row with a single column at index 0, even when no row
        // matches (value 0). The else branch also gives 0 if no row comes back.
        if (_stmt.step()) {
          // The 64-bit count is narrowed with toInt to fit the Int return type.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this clientTransactionId inside a write transaction. An unknown id
   * deletes nothing and returns normally, and no count is returned.
   */
  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM pending_finance_ops WHERE clientTransactionId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        // One step runs the DELETE; the DELETE produces no result row.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes rows whose status is 'synced' and whose syncedAt is strictly less than before. With
   * before = 1000, a synced row at 999 is removed and one at 1000 is kept. Rows with any other
   * status, and synced rows with a NULL syncedAt, are never removed.
   */
  public override suspend fun deleteSyncedBefore(before: Long): Unit {
    val _sql: String = "DELETE FROM pending_finance_ops WHERE status = 'synced' AND syncedAt < ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, before)
        // Runs the DELETE once; the number of removed rows is not returned to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no required type converters, because every column maps directly to String, Long or
   * Int.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
