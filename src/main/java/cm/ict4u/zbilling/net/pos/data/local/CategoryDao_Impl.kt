/*
 * Implements CategoryDao on a RoomDatabase: categories are written with an insert-or-replace
 * statement, read per shop as a Flow sorted by name, and deleted per shop. The Flow runs its query
 * again whenever Room reports that the categories table has changed. replaceAllForShop runs the
 * interface's own body inside one transaction, so every step it takes commits or rolls back
 * together. Each query prepares a statement on the connection that Room's helper passes in, and
 * closes it in a finally block.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CategoryDao_Impl(
  private val __db: RoomDatabase,
) : CategoryDao {
  /**
   * INSERT OR REPLACE means that a category whose uuid is already stored overwrites that row
   * instead of failing. The bind indexes 1 to 3 follow the column order in the query.
   */
  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity> = object : EntityInsertAdapter<CategoryEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `categories` (`uuid`,`shopUuid`,`name`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
      statement.bindText(1, entity.uuid)
      statement.bindText(2, entity.shopUuid)
      statement.bindText(3, entity.name)
    }
  }

  /**
   * The flags ask for a write inside a transaction, so a failure partway through the list leaves
   * none of it stored.
   */
  public override suspend fun upsertAll(categories: List<CategoryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, categories)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun replaceAllForShop(shopUuid: String, categories: List<CategoryEntity>): Unit = performInTransactionSuspending(__db) {
    super@CategoryDao_Impl.replaceAllForShop(shopUuid, categories)
  }

  public override fun listForShop(shopUuid: String): Flow<List<CategoryEntity>> {
    val _sql: String = "SELECT * FROM categories WHERE shopUuid = ? ORDER BY name"
    // The table list tells Room which invalidations should make this Flow emit a fresh list.
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        // Columns are looked up by name rather than by position in SELECT *, and a missing column
        // throws.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<CategoryEntity> = mutableListOf()
        // step() returns false once the rows run out, so a shop with no categories yields an empty
        // list.
        while (_stmt.step()) {
          val _item: CategoryEntity
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item = CategoryEntity(_tmpUuid,_tmpShopUuid,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllForShop(shopUuid: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM categories WHERE shopUuid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, shopUuid)
      // A single step runs the DELETE, and a shop with no rows is a no-op.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column is plain text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
