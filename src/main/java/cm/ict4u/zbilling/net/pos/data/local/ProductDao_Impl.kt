/*
 * Stores and reads shop products in a Room database, turning each row of the `products` table into
 * a ProductEntity and back. Writes go either through one shared insert adapter or through SQL
 * statements built and bound inside each method. The two list queries return Flows from createFlow
 * watching `products`, so they run again after any change to that table. The single-row lookups,
 * the count, the deletes and the stock update are suspend calls run once through
 * performSuspending. Every read, delete and update statement in this class filters by shopUuid, so
 * one call never sees or touches another shop's rows.
 */
package cm.ict4u.zbilling.net.pos.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The class keeps no open connection of its own; each method borrows one from the RoomDatabase
 * passed to the constructor and gives it back when its block ends.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ProductDao_Impl(
  __db: RoomDatabase,
) : ProductDao {
  /**
   * Assigned once in init and used by every method to run its statement, so all calls share this
   * database's connection pool and invalidation tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsertAll, so the INSERT text and its binding logic are not
   * recreated on every call.
   */
  private val __insertAdapterOfProductEntity: EntityInsertAdapter<ProductEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfProductEntity = object : EntityInsertAdapter<ProductEntity>() {
      // With INSERT OR REPLACE, a row that collides on a unique or primary key is deleted and the
      // new row is inserted in full, so nothing is merged from the old row. The thirteen
      // placeholders follow this column order, and bind must use indexes 1 to 13 in the same
      // order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `products` (`uuid`,`shopUuid`,`productUuid`,`name`,`ref`,`barcode`,`price`,`controlQty`,`stock`,`sales30Days`,`imageUrl`,`categoryUuidsCsv`,`categoryNamesCsv`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProductEntity) {
        statement.bindText(1, entity.uuid)
        statement.bindText(2, entity.shopUuid)
        statement.bindText(3, entity.productUuid)
        statement.bindText(4, entity.name)
        // Nullable text fields are written as SQL NULL rather than as an empty string, so queries
        // such as `barcode = ?` never match a product that has no barcode.
        val _tmpRef: String? = entity.ref
        if (_tmpRef == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRef)
        }
        val _tmpBarcode: String? = entity.barcode
        if (_tmpBarcode == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBarcode)
        }
        statement.bindDouble(7, entity.price)
        // The Boolean is stored as the integer 1 or 0; the readers below treat any nonzero value
        // as true, so a stored 2 would also read back as true.
        val _tmp: Int = if (entity.controlQty) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindDouble(9, entity.stock)
        statement.bindDouble(10, entity.sales30Days)
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpImageUrl)
        }
        statement.bindText(12, entity.categoryUuidsCsv)
        statement.bindText(13, entity.categoryNamesCsv)
      }
    }
  }

  /**
   * The second argument marks the call as a write and the third runs it in one transaction, so the
   * whole list is inserted together or, if one row fails, not at all. An empty list writes
   * nothing.
   */
  public override suspend fun upsertAll(products: List<ProductEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProductEntity.insert(_connection, products)
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun replaceAllForShop(shopUuid: String, products: List<ProductEntity>): Unit = performInTransactionSuspending(__db) {
    super@ProductDao_Impl.replaceAllForShop(shopUuid, products)
  }

  /**
   * Matches the text anywhere in name, ref, barcode or categoryNamesCsv. For example, the query
   * "cola" matches a name such as "Coca Cola 33cl", and SQLite's LIKE ignores case for ASCII
   * letters. A '%' or '_' in the query acts as a LIKE wildcard. A NULL ref or barcode makes only
   * that test fail, and the other columns can still match.
   */
  public override fun search(shopUuid: String, query: String): Flow<List<ProductEntity>> {
    // The CASE in ORDER BY picks the sort order. With an empty query every product of the shop
    // matches and the best sellers by sales30Days come first. With any other query the CASE gives
    // 0 for every row, so rows sort by name alone. Either way at most 100 rows return.
    val _sql: String = """
        |
        |        SELECT * FROM products
        |        WHERE shopUuid = ?
        |        AND (name LIKE '%' || ? || '%'
        |             OR ref LIKE '%' || ? || '%'
        |             OR barcode LIKE '%' || ? || '%'
        |             OR categoryNamesCsv LIKE '%' || ? || '%')
        |        ORDER BY CASE WHEN ? = '' THEN sales30Days ELSE 0 END DESC, name
        |        LIMIT 100
        |        
        """.trimMargin()
    // The block runs again each time the `products` table is invalidated. Each run prepares, binds
    // and closes its own statement and emits a new list.
    return createFlow(__db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The statement has six placeholders in text order: shopUuid, then the query four times
        // for the LIKE tests, then once more for the `? = ''` test in ORDER BY.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        _argIndex = 6
        _stmt.bindText(_argIndex, query)
        // Columns are found by name because SELECT * returns them in the table's own order. A
        // column missing from the table throws here before any row is read.
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfProductUuid: Int = getColumnIndexOrThrow(_stmt, "productUuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfControlQty: Int = getColumnIndexOrThrow(_stmt, "controlQty")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfSales30Days: Int = getColumnIndexOrThrow(_stmt, "sales30Days")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfCategoryUuidsCsv: Int = getColumnIndexOrThrow(_stmt, "categoryUuidsCsv")
        val _columnIndexOfCategoryNamesCsv: Int = getColumnIndexOrThrow(_stmt, "categoryNamesCsv")
        val _result: MutableList<ProductEntity> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, so a shop with no
        // match emits an empty list, not null.
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpProductUuid: String
          _tmpProductUuid = _stmt.getText(_columnIndexOfProductUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRef: String?
          if (_stmt.isNull(_columnIndexOfRef)) {
            _tmpRef = null
          } else {
            _tmpRef = _stmt.getText(_columnIndexOfRef)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpControlQty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfControlQty).toInt()
          // Any nonzero stored value reads back as true, which mirrors the 1/0 written by the
          // insert adapter.
          _tmpControlQty = _tmp != 0
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpSales30Days: Double
          _tmpSales30Days = _stmt.getDouble(_columnIndexOfSales30Days)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpCategoryUuidsCsv: String
          _tmpCategoryUuidsCsv = _stmt.getText(_columnIndexOfCategoryUuidsCsv)
          val _tmpCategoryNamesCsv: String
          _tmpCategoryNamesCsv = _stmt.getText(_columnIndexOfCategoryNamesCsv)
          _item = ProductEntity(_tmpUuid,_tmpShopUuid,_tmpProductUuid,_tmpName,_tmpRef,_tmpBarcode,_tmpPrice,_tmpControlQty,_tmpStock,_tmpSales30Days,_tmpImageUrl,_tmpCategoryUuidsCsv,_tmpCategoryNamesCsv)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a getter or getColumnIndexOrThrow
        // throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Same matching as search without the category-name column. Rows always sort by name, with no
   * sales ordering and no row limit, so a large shop returns every matching product.
   */
  public override fun listByName(shopUuid: String, query: String): Flow<List<ProductEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM products
        |        WHERE shopUuid = ?
        |        AND (name LIKE '%' || ? || '%'
        |             OR ref LIKE '%' || ? || '%'
        |             OR barcode LIKE '%' || ? || '%')
        |        ORDER BY name
        |        
        """.trimMargin()
    // Watches `products` like search, so the list is emitted again after any write to that table,
    // even one for another shop.
    return createFlow(__db, false, arrayOf("products")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Four placeholders: shopUuid first, then the query once each for name, ref and barcode.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfProductUuid: Int = getColumnIndexOrThrow(_stmt, "productUuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfControlQty: Int = getColumnIndexOrThrow(_stmt, "controlQty")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfSales30Days: Int = getColumnIndexOrThrow(_stmt, "sales30Days")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfCategoryUuidsCsv: Int = getColumnIndexOrThrow(_stmt, "categoryUuidsCsv")
        val _columnIndexOfCategoryNamesCsv: Int = getColumnIndexOrThrow(_stmt, "categoryNamesCsv")
        val _result: MutableList<ProductEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProductEntity
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpProductUuid: String
          _tmpProductUuid = _stmt.getText(_columnIndexOfProductUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRef: String?
          if (_stmt.isNull(_columnIndexOfRef)) {
            _tmpRef = null
          } else {
            _tmpRef = _stmt.getText(_columnIndexOfRef)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpControlQty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfControlQty).toInt()
          _tmpControlQty = _tmp != 0
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpSales30Days: Double
          _tmpSales30Days = _stmt.getDouble(_columnIndexOfSales30Days)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpCategoryUuidsCsv: String
          _tmpCategoryUuidsCsv = _stmt.getText(_columnIndexOfCategoryUuidsCsv)
          val _tmpCategoryNamesCsv: String
          _tmpCategoryNamesCsv = _stmt.getText(_columnIndexOfCategoryNamesCsv)
          _item = ProductEntity(_tmpUuid,_tmpShopUuid,_tmpProductUuid,_tmpName,_tmpRef,_tmpBarcode,_tmpPrice,_tmpControlQty,_tmpStock,_tmpSales30Days,_tmpImageUrl,_tmpCategoryUuidsCsv,_tmpCategoryNamesCsv)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs once as a read-only call without a transaction and returns null when no row matches. The
   * query has LIMIT 1 but no ORDER BY, so if two products share a barcode the query itself does
   * not decide which one comes back.
   */
  public override suspend fun findByBarcode(shopUuid: String, barcode: String): ProductEntity? {
    val _sql: String = "SELECT * FROM products WHERE shopUuid = ? AND barcode = ? LIMIT 1"
    // Passing true marks the work as read-only and false skips the transaction, since a single
    // SELECT needs neither a write connection nor a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, barcode)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfProductUuid: Int = getColumnIndexOrThrow(_stmt, "productUuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfControlQty: Int = getColumnIndexOrThrow(_stmt, "controlQty")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfSales30Days: Int = getColumnIndexOrThrow(_stmt, "sales30Days")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfCategoryUuidsCsv: Int = getColumnIndexOrThrow(_stmt, "categoryUuidsCsv")
        val _columnIndexOfCategoryNamesCsv: Int = getColumnIndexOrThrow(_stmt, "categoryNamesCsv")
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpProductUuid: String
          _tmpProductUuid = _stmt.getText(_columnIndexOfProductUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRef: String?
          if (_stmt.isNull(_columnIndexOfRef)) {
            _tmpRef = null
          } else {
            _tmpRef = _stmt.getText(_columnIndexOfRef)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpControlQty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfControlQty).toInt()
          _tmpControlQty = _tmp != 0
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpSales30Days: Double
          _tmpSales30Days = _stmt.getDouble(_columnIndexOfSales30Days)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpCategoryUuidsCsv: String
          _tmpCategoryUuidsCsv = _stmt.getText(_columnIndexOfCategoryUuidsCsv)
          val _tmpCategoryNamesCsv: String
          _tmpCategoryNamesCsv = _stmt.getText(_columnIndexOfCategoryNamesCsv)
          _result = ProductEntity(_tmpUuid,_tmpShopUuid,_tmpProductUuid,_tmpName,_tmpRef,_tmpBarcode,_tmpPrice,_tmpControlQty,_tmpStock,_tmpSales30Days,_tmpImageUrl,_tmpCategoryUuidsCsv,_tmpCategoryNamesCsv)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a product by its uuid within one shop. A uuid that exists under another shopUuid returns
   * null here.
   */
  public override suspend fun findByUuid(shopUuid: String, uuid: String): ProductEntity? {
    val _sql: String = "SELECT * FROM products WHERE shopUuid = ? AND uuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        _stmt.bindText(_argIndex, uuid)
        val _columnIndexOfUuid: Int = getColumnIndexOrThrow(_stmt, "uuid")
        val _columnIndexOfShopUuid: Int = getColumnIndexOrThrow(_stmt, "shopUuid")
        val _columnIndexOfProductUuid: Int = getColumnIndexOrThrow(_stmt, "productUuid")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfControlQty: Int = getColumnIndexOrThrow(_stmt, "controlQty")
        val _columnIndexOfStock: Int = getColumnIndexOrThrow(_stmt, "stock")
        val _columnIndexOfSales30Days: Int = getColumnIndexOrThrow(_stmt, "sales30Days")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfCategoryUuidsCsv: Int = getColumnIndexOrThrow(_stmt, "categoryUuidsCsv")
        val _columnIndexOfCategoryNamesCsv: Int = getColumnIndexOrThrow(_stmt, "categoryNamesCsv")
        val _result: ProductEntity?
        if (_stmt.step()) {
          val _tmpUuid: String
          _tmpUuid = _stmt.getText(_columnIndexOfUuid)
          val _tmpShopUuid: String
          _tmpShopUuid = _stmt.getText(_columnIndexOfShopUuid)
          val _tmpProductUuid: String
          _tmpProductUuid = _stmt.getText(_columnIndexOfProductUuid)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRef: String?
          if (_stmt.isNull(_columnIndexOfRef)) {
            _tmpRef = null
          } else {
            _tmpRef = _stmt.getText(_columnIndexOfRef)
          }
          val _tmpBarcode: String?
          if (_stmt.isNull(_columnIndexOfBarcode)) {
            _tmpBarcode = null
          } else {
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          }
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpControlQty: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfControlQty).toInt()
          _tmpControlQty = _tmp != 0
          val _tmpStock: Double
          _tmpStock = _stmt.getDouble(_columnIndexOfStock)
          val _tmpSales30Days: Double
          _tmpSales30Days = _stmt.getDouble(_columnIndexOfSales30Days)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpCategoryUuidsCsv: String
          _tmpCategoryUuidsCsv = _stmt.getText(_columnIndexOfCategoryUuidsCsv)
          val _tmpCategoryNamesCsv: String
          _tmpCategoryNamesCsv = _stmt.getText(_columnIndexOfCategoryNamesCsv)
          _result = ProductEntity(_tmpUuid,_tmpShopUuid,_tmpProductUuid,_tmpName,_tmpRef,_tmpBarcode,_tmpPrice,_tmpControlQty,_tmpStock,_tmpSales30Days,_tmpImageUrl,_tmpCategoryUuidsCsv,_tmpCategoryNamesCsv)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many products the shop has, for example 0 for a shop with no stored rows.
   */
  public override suspend fun countForShop(shopUuid: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM products WHERE shopUuid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single COUNT(*) value. It is read as a Long and narrowed to the Int
          // this method returns.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Gives 0 when the statement returns no row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on each call because the number of placeholders depends on the list size. For
   * example, three uuids give `uuid IN (?,?,?)`, with shopUuid bound at index 1 and the uuids at
   * 2, 3 and 4. Uuids that belong to another shop are left untouched.
   */
  public override suspend fun deleteByUuids(shopUuid: String, uuids: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM products WHERE shopUuid = ? AND uuid IN (")
    val _inputSize: Int = uuids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 2
        // Binding starts at index 2 because index 1 holds shopUuid. The list order must match the
        // placeholder order appended above.
        for (_item: String in uuids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A DELETE returns no rows, so one step runs the whole statement.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every product of the shop in one statement and leaves other shops' rows as they are.
   */
  public override suspend fun deleteAllForShop(shopUuid: String) {
    val _sql: String = "DELETE FROM products WHERE shopUuid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, shopUuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The subtraction happens inside the UPDATE rather than as a read and write in Kotlin, so the
   * new value always comes from the row's current stock. For example, stock 10 and quantity 2.5
   * give 7.5, and stock 1 with quantity 3 gives -2 because there is no floor at zero. A uuid with
   * no match changes nothing and raises no error.
   */
  public override suspend fun decrementStock(
    shopUuid: String,
    uuid: String,
    quantity: Double,
  ) {
    val _sql: String = "UPDATE products SET stock = stock - ? WHERE shopUuid = ? AND uuid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The quantity is bound first because its placeholder comes before shopUuid and uuid in
        // the SQL text.
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, quantity)
        _argIndex = 2
        _stmt.bindText(_argIndex, shopUuid)
        _argIndex = 3
        _stmt.bindText(_argIndex, uuid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because every column maps directly to text, a double or the 1/0 Boolean
   * handled inline above.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
