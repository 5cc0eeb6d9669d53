package cm.ict4u.zbilling.net.pos.data.repository

import android.util.Log
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.api.ProductSyncItemDto
import cm.ict4u.zbilling.net.pos.data.api.ProductWriteRequest
import cm.ict4u.zbilling.net.pos.data.local.CategoryDao
import cm.ict4u.zbilling.net.pos.data.local.CategoryEntity
import cm.ict4u.zbilling.net.pos.data.local.ProductDao
import cm.ict4u.zbilling.net.pos.data.local.ProductEntity
import cm.ict4u.zbilling.net.pos.data.local.SyncMetadataDao
import cm.ict4u.zbilling.net.pos.data.local.SyncMetadataEntity
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.Category
import cm.ict4u.zbilling.net.pos.domain.model.HeldLine
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.domain.model.ProductDraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Single source of truth for the catalogue. All reads are LOCAL (Room) so the
 * POS operates offline; [sync] fetches the server catalogue and upserts it.
 */
class CatalogRepository(
    private val api: PosApiService,
    private val productDao: ProductDao,
    private val categoryDao: CategoryDao,
    private val syncMetadataDao: SyncMetadataDao,
) {

    /** Live, local search for the cashier quick-entry screen. */
    fun search(shopUuid: String, query: String): Flow<List<Product>> =
        productDao.search(shopUuid, query).map { rows -> rows.map { it.toDomain() } }

    /** Live, local category list. */
    fun categories(shopUuid: String): Flow<List<Category>> =
        categoryDao.listForShop(shopUuid).map { rows ->
            rows.map { Category(it.uuid, it.name) }
        }

    /** One-shot local lookups used when building a sale. */
    suspend fun findByBarcode(shopUuid: String, barcode: String): Product? =
        productDao.findByBarcode(shopUuid, barcode)?.toDomain()

    suspend fun findByUuid(shopUuid: String, uuid: String): Product? =
        productDao.findByUuid(shopUuid, uuid)?.toDomain()

    /**
     * The cart for held lines: a line without a pricelist item uuid, or unknown to the local
     * catalogue, is left out.
     */
    suspend fun cartItemsFor(shopUuid: String, lines: List<HeldLine>): List<CartItem> =
        lines.mapNotNull { line ->
            line.pricelistItemUuid?.let { findByUuid(shopUuid, it) }?.let { CartItem(it, line.quantity.toInt()) }
        }

    /** Post-sale local stock decrement for each sold item. */
    suspend fun applySale(shopUuid: String, items: List<CartItem>) {
        for (item in items) {
            // Stock is decremented locally only, with one DAO call per cart line. Two lines for
            // the same product reduce its stock twice.
            productDao.decrementStock(shopUuid, item.product.uuid, item.quantity.toDouble())
        }
    }

    /** Watermark of the last successful sync for [shopUuid], or null = never synced. */
    suspend fun lastSyncedAt(shopUuid: String): String? =
        syncMetadataDao.get(shopUuid)?.lastSyncedAt

    /**
     * Drop the sync watermark so the NEXT [sync] re-pulls the shop's FULL
     * catalogue instead of a `?since=` delta.
     */
    suspend fun requestFullSync(shopUuid: String) {
        // With no metadata row, the next sync sees a null watermark and does a full replace.
        syncMetadataDao.delete(shopUuid)
    }

    /**
     * Pull the server catalogue and upsert it locally.
     *
     * Strategy:
     * 1. Categories are always pulled in full.
     * 2. Product watermark is read from [SyncMetadataDao]; if present and the
     *    local catalogue is non-empty, send `?since=` to the server for a
     *    delta sync.
     * 3. Without a watermark (or with an empty local DB) the call goes WITHOUT
     *    `since`.
     * 4. Apply the result (replace on full / upsert+delete on delta), persist
     *    the new `server_time` as the next watermark, return aggregated counts.
     *
     * Failure modes are normalised through [safeApiCall].
     */
    suspend fun sync(shopUuid: String): ApiResult<SyncSummary> =
        safeApiCall("sync", SYNC_TAG) {
            // 1. Categories: full pull.
            val categories = api.listCategories(shopUuid = shopUuid).data.categories
            // Built from the full category pull so product rows can store category names alongside
            // their uuids.
            val categoryNameByUuid = categories.associate { it.uuid to it.name }
            categoryDao.replaceAllForShop(
                shopUuid,
                categories.map { CategoryEntity(it.uuid, shopUuid, it.name) },
            )

            // 2. Products: delta if we have a watermark AND a non-empty cache.
            val watermark = syncMetadataDao.get(shopUuid)
                ?.takeIf { productDao.countForShop(shopUuid) > 0 }
            // A null since makes the server return the whole catalogue rather than a delta.
            val since = watermark?.lastSyncedAt

            val sync = api.syncProducts(shopUuid = shopUuid, updatedSince = since).data
            val entities = sync.items.map { it.toEntity(shopUuid, categoryNameByUuid) }

            // A null watermark covers two cases: the shop has never synced, or the local product
            // table is empty even though a metadata row exists. Both take the full-replace branch,
            // so a wiped cache is rebuilt from scratch.
            if (watermark == null) {
                // Full replace: the local catalogue is now exactly what the
                // server returned.
                productDao.replaceAllForShop(shopUuid, entities)
            } else {
                // Delta: upsert changed rows, then delete anything tombstoned
                // since the last watermark.
                productDao.upsertAll(entities)
                // When nothing was tombstoned, the DAO call is skipped.
                if (sync.deletedIds.isNotEmpty()) {
                    productDao.deleteByUuids(shopUuid, sync.deletedIds)
                }
            }

            // 3. Persist the new watermark (the server-issued `server_time`).
            val newCount = productDao.countForShop(shopUuid)
            // The watermark is the server-issued time, not the device clock. It is written only
            // after the local apply succeeds, so if any earlier step throws, the old watermark
            // stays and the next sync repeats the same delta.
            syncMetadataDao.upsert(
                SyncMetadataEntity(shopUuid, sync.serverTime, newCount),
            )

            Log.i(
                SYNC_TAG,
                "sync OK — $newCount produits (${entities.size} maj, ${sync.deletedIds.size} supprimés)",
            )
            // newOrUpdated counts the rows the server returned, not rows that were newly added
            // locally.
            SyncSummary(
                productCount = newCount,
                newOrUpdated = entities.size,
                removed = sync.deletedIds.size,
            )
        }

    // ----------------------------------------------------------------------
    // Online catalogue management. These call the server directly and then
    // mirror the result in the local catalogue.
    // ----------------------------------------------------------------------

    /** All categories, to pick from when creating/editing. */
    suspend fun allCategories(shopUuid: String): ApiResult<List<Category>> =
        safeApiCall("listAllCategories") {
            // Here all = 1 is passed, unlike the sync pull. The result is only returned to the
            // caller and never written to the local category table.
            api.listCategories(shopUuid = shopUuid, all = 1).data.categories.map {
                Category(it.uuid, it.name)
            }
        }

    /** Create an article from [draft]; on success it is upserted locally. */
    suspend fun createProduct(shopUuid: String, draft: ProductDraft): ApiResult<Product> =
        safeApiCall("createProduct") {
            val dto = api.createProduct(
                ProductWriteRequest(
                    shopUuid = shopUuid,
                    name = draft.name.trim(),
                    price = draft.price,
                    categoryUuids = draft.categoryUuids.takeIf { it.isNotEmpty() },
                    categoryNames = draft.newCategoryNames.takeIf { it.isNotEmpty() },
                    ref = draft.ref.trim().ifEmpty { null },
                    barcode = draft.barcode.trim().ifEmpty { null },
                    buyPrice = draft.buyPrice,
                    controlQty = draft.controlQty,
                ),
            ).data.item
            storeItem(shopUuid, dto)
        }

    /** Update an article from [draft] (image untouched); upserted locally on success. */
    suspend fun updateProduct(
        shopUuid: String,
        uuid: String,
        draft: ProductDraft,
    ): ApiResult<Product> =
        safeApiCall("updateProduct") {
            // Unlike create, categoryUuids and barcode are sent even when empty, rather than being
            // turned into null.
            val dto = api.updateProduct(
                uuid,
                ProductWriteRequest(
                    shopUuid = shopUuid,
                    name = draft.name.trim(),
                    price = draft.price,
                    categoryUuids = draft.categoryUuids,
                    categoryNames = draft.newCategoryNames.takeIf { it.isNotEmpty() },
                    ref = draft.ref.trim().ifEmpty { null },
                    barcode = draft.barcode.trim(),
                    buyPrice = draft.buyPrice,
                    controlQty = draft.controlQty,
                ),
            ).data.item
            storeItem(shopUuid, dto)
        }

    /** Upload a compressed article picture; upserted locally on success. */
    suspend fun uploadProductImage(
        shopUuid: String,
        uuid: String,
        jpeg: ByteArray,
    ): ApiResult<Product> =
        safeApiCall("uploadProductImage") {
            val part = MultipartBody.Part.createFormData(
                name = "image",
                filename = "article.jpg",
                body = jpeg.toRequestBody("image/jpeg".toMediaType()),
            )
            // The shop uuid is sent as a plain-text multipart field next to the image part.
            val shop = shopUuid.toRequestBody("text/plain".toMediaType())
            val dto = api.uploadProductImage(uuid, shop, part).data.item
            storeItem(shopUuid, dto)
        }

    /**
     * Persist a server-returned product DTO into the local DAO so the
     * quick-sell grid + scanner see the change immediately, without waiting
     * for the next sync. The category list is re-fetched and replaced locally
     * first, so categories created alongside the product become visible too.
     */
    private suspend fun storeItem(shopUuid: String, dto: ProductSyncItemDto): Product {
        // Always re-pull categories so the local list matches the server.
        val categories = api.listCategories(shopUuid = shopUuid).data.categories
        // This extra server call runs after the product write has already succeeded on the server.
        // If it fails, the local upsert is skipped and the change reaches the device only on the
        // next sync.
        categoryDao.replaceAllForShop(
            shopUuid,
            categories.map { CategoryEntity(it.uuid, shopUuid, it.name) },
        )
        val categoryNameByUuid = categories.associate { it.uuid to it.name }
        val entity = dto.toEntity(shopUuid, categoryNameByUuid)
        productDao.upsertAll(listOf(entity))
        return entity.toDomain()
    }

    /**
     * Remove [uuid] from POS reach: the server deletes it first, then the
     * local row is dropped via [ProductDao.deleteByUuids]. The local delete
     * only runs on server success, so a refusal leaves the product intact.
     */
    suspend fun removeFromCatalog(shopUuid: String, uuid: String): ApiResult<Unit> =
        safeApiCall("deleteProduct") {
            // The server delete runs first. If it throws, the local delete below never runs.
            api.deleteProduct(uuid, shopUuid)
            productDao.deleteByUuids(shopUuid, listOf(uuid))
        }

    /**
     * Category uuids for which the map has no name are dropped from the names CSV. That CSV can
     * therefore be shorter than the uuid CSV, and the two lists do not line up by index.
     */
    private fun ProductSyncItemDto.toEntity(
        shopUuid: String,
        categoryNameByUuid: Map<String, String>,
    ): ProductEntity = ProductEntity(
        uuid = uuid,
        shopUuid = shopUuid,
        productUuid = productUuid,
        name = name,
        ref = ref,
        barcode = barcode,
        price = price,
        controlQty = controlQty,
        stock = stock,
        sales30Days = sales30Days,
        imageUrl = imageUrl,
        categoryUuidsCsv = categoryUuids.joinToString(","),
        categoryNamesCsv = categoryUuids
            .mapNotNull { categoryNameByUuid[it] }
            .joinToString(","),
    )

    /**
     * Blank checks are needed because "".split(",") yields [""], not an empty list. For example,
     * "a,b" becomes ["a", "b"].
     */
    private fun ProductEntity.toDomain(): Product = Product(
        uuid = uuid,
        productUuid = productUuid,
        name = name,
        ref = ref,
        barcode = barcode,
        price = price,
        controlQty = controlQty,
        stock = stock,
        sales30Days = sales30Days,
        imageUrl = imageUrl,
        categoryNames = if (categoryNamesCsv.isBlank()) emptyList() else
            categoryNamesCsv.split(","),
        categoryUuids = if (categoryUuidsCsv.isBlank()) emptyList() else
            categoryUuidsCsv.split(","),
    )

    private companion object {
        const val SYNC_TAG = "SyncManager"
    }
}
