/*
 * Implements the sync metadata DAO over a RoomDatabase by preparing SQLite statements directly.
 * The insert adapter built in init holds the INSERT OR REPLACE statement and binds the entity's
 * three fields. Each method runs its block through performSuspending with a connection. upsert and
 * delete get a writable connection inside a transaction, and get runs read-only without one.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ConvertSecondaryConstructorToPrimary", "ConvertToStringTemplate",
    "RedundantSuppression", "RedundantUnitReturnType", "RemoveRedundantQualifierName",
    "UNCHECKED_CAST", "UnnecessaryOptInAnnotation", "UnusedImport")
public class SyncMetadataDao_Impl(
  __db: RoomDatabase,
) : SyncMetadataDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSyncMetadataEntity: EntityInsertAdapter<SyncMetadataEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSyncMetadataEntity = object : EntityInsertAdapter<SyncMetadataEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sync_metadata` (`shopUuid`,`lastSyncedAt`,`productCount`) VALUES (?,?,?)"

      // Bind indices 1 to 3 must follow the column order written in createQuery. productCount is
      // widened to Long because the statement binds integers as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: SyncMetadataEntity) {
        statement.bindText(1, entity.shopUuid)
        statement.bindText(2, entity.lastSyncedAt)
        statement.bindLong(3, entity.productCount.toLong())
      }
    }
  }

  public override suspend fun upsert(metadata: SyncMetadataEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSyncMetadataEntity.insert(_connection, metadata)
  }

  public override suspend fun get(shopUuid: String): SyncMetadataEntity? = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM sync_metadata WHERE shopUuid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, shopUuid)
      // Columns are resolved by name, so the mapping does not depend on the column order of SELECT
      // *. A missing column throws.
      val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
      val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
      val _columnIndexOfProductCount: Int = getColumnIndexOrThrow(_stmt, "productCount")
      val _result: SyncMetadataEntity?
      if (_stmt.step()) {
        val _tmpShopUuid: String
        _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
        val _tmpLastSyncedAt: String
        _tmpLastSyncedAt = _stmt.getText(_columnIndexOfLastSyncedAt)
        val _tmpProductCount: Int
        // Reads the stored 64-bit integer and narrows it back to Int, undoing the widening done in
        // bind.
        _tmpProductCount = _stmt.getLong(_columnIndexOfProductCount).toInt()
        _result = SyncMetadataEntity(_tmpShopUuid,_tmpLastSyncedAt,_tmpProductCount)
      } else {
        _result = null
      }
      _result
    }
  }

  public override suspend fun delete(shopUuid: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM sync_metadata WHERE shopUuid = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, shopUuid)
      // A shopUuid with no row deletes nothing and raises no error.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps straight to a String or an Int.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
