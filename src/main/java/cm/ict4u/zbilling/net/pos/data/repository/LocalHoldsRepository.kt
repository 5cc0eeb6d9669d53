package cm.ict4u.zbilling.net.pos.data.repository

import android.util.Log

import cm.ict4u.zbilling.net.pos.data.api.HoldCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.HoldUpdateRequest
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.api.SaleItemDto
import cm.ict4u.zbilling.net.pos.data.local.LocalHoldDao
import cm.ict4u.zbilling.net.pos.data.local.LocalHoldEntity
import cm.ict4u.zbilling.net.pos.data.offline.OfflineQueue
import cm.ict4u.zbilling.net.pos.data.offline.QueueStop
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.HeldLine
import cm.ict4u.zbilling.net.pos.domain.model.HeldSale
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleDetail
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleRef
import cm.ict4u.zbilling.net.pos.domain.model.LocalHoldRef
import cm.ict4u.zbilling.net.pos.domain.model.SaleTotals
import cm.ict4u.zbilling.net.pos.domain.model.SyncBlocker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Mises en attente gardées **sur le terminal**.
 *
 * Une facture mise en attente est enregistrée ici, puis envoyée au serveur lors de la
 * convergence. Tant qu'elle n'est pas envoyée, elle apparaît dans la liste des
 * attentes, avec l'erreur de rejeu si le serveur l'a refusée.
 *
 * ## Identifiants
 * L'identifiant local (UUID) est attribué à la première saisie et gardé ensuite ; il
 * est transmis au serveur comme `client_transaction_id` lors de la création.
 */
class LocalHoldsRepository(
    private val api: PosApiService,
    private val dao: LocalHoldDao,
    private val auth: AuthRepository,
) : OfflineQueue {

    /**
     * Unknown keys in stored lines are ignored, so extra fields do not stop decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val linesSerializer = ListSerializer(LocalHoldLine.serializer())
    override val name: String = "attentes"

    // ─────────────────────────────────────────────────────────────────────────
    // Écriture
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Met le panier en attente sur le terminal. Deux cas :
     * - nouvelle saisie → une ligne créée ;
     * - [replacing] désigne une attente locale → elle est modifiée en place (même
     *   identifiant), pas dupliquée.
     */
    suspend fun save(
        shopUuid: String,
        cart: List<CartItem>,
        customer: Customer?,
        note: String?,
        totals: SaleTotals,
        replacing: HeldSaleRef?,
    ): LocalHoldEntity {
        val now = System.currentTimeMillis()
        // An existing row is only reused when the reference is local. A server reference has no
        // row yet, so a new local id is created below.
        val existing = replacing?.uuid
            ?.takeIf(LocalHoldRef::isLocal)
            ?.let { dao.find(LocalHoldRef.localId(it)) }
        val lines = cart.map {
            LocalHoldLine(
                pricelistItemUuid = it.product.uuid,
                productUuid = it.product.productUuid,
                name = it.product.name,
                quantity = it.quantity.toDouble(),
                unitPrice = it.product.price,
                lineTotal = it.lineTotal,
            )
        }
        // Every save resets the status to "pending", so a rejected or synced row is queued again
        // after it is edited.
        val entity = LocalHoldEntity(
            id = existing?.id ?: UUID.randomUUID().toString(),
            shopUuid = shopUuid,
            posUserUuid = existing?.posUserUuid ?: auth.currentUserUuid().orEmpty(),
            label = note?.trim()?.takeIf { it.isNotEmpty() },
            customerUuid = customer?.uuid,
            customerName = customer?.fullname,
            customerTaxMode = customer?.taxMode,
            itemsJson = json.encodeToString(linesSerializer, lines),
            subtotal = totals.subtotal.toDouble(),
            taxTotal = totals.vat.toDouble(),
            total = totals.totalTtc.toDouble(),
            toPay = totals.toPay.toDouble(),
            itemCount = lines.size,
            createdAt = existing?.createdAt ?: now,
            updatedAt = now,
            status = "pending",
            serverUuid = existing?.serverUuid ?: replacing?.uuid?.takeIf { !LocalHoldRef.isLocal(it) },
            serverReference = existing?.serverReference ?: replacing?.reference?.takeIf {
                // The reference is taken from the replaced hold only when that hold is a server
                // one.
                !LocalHoldRef.isLocal(replacing.uuid)
            },
        )
        dao.upsert(entity)
        Log.i(TAG, "Facture mise en attente sur le terminal — ${entity.id} (${entity.itemCount} lignes)")
        return entity
    }

    /**
     * Server uuids have no local row and always give null.
     */
    suspend fun find(uuid: String): LocalHoldEntity? =
        if (LocalHoldRef.isLocal(uuid)) dao.find(LocalHoldRef.localId(uuid)) else null

    suspend fun unsent(shopUuid: String): List<LocalHoldEntity> = dao.unsentForShop(shopUuid)

    /** Supprime une attente locale ; sans effet pour une attente serveur. */
    suspend fun delete(uuid: String) {
        if (LocalHoldRef.isLocal(uuid)) dao.delete(LocalHoldRef.localId(uuid))
    }

    /** UUID serveur attribué à l'envoi, si la ligne a déjà convergé. */
    suspend fun serverHoldUuid(uuid: String): String? = find(uuid)?.serverUuid

    // ─────────────────────────────────────────────────────────────────────────
    // Lecture — vues de l'entité vers les modèles affichables
    // ─────────────────────────────────────────────────────────────────────────

    /** Vue « liste des attentes ». */
    fun toHeldSale(entity: LocalHoldEntity) = HeldSale(
        uuid = LocalHoldRef.of(entity.id),
        label = entity.label,
        reference = entity.serverReference,
        itemCount = entity.itemCount,
        total = entity.total,
        date = isoWithOffset(Date(entity.updatedAt)),
        local = true,
        syncError = entity.lastError.takeIf { entity.status == "rejected" },
    )

    /** Vue « détail d'une attente ». */
    fun detail(entity: LocalHoldEntity) = HeldSaleDetail(
        ref = HeldSaleRef(
            uuid = LocalHoldRef.of(entity.id),
            reference = entity.serverReference,
            label = entity.label,
            null,
        ),
        date = isoWithOffset(Date(entity.updatedAt)),
        customer = entity.customerUuid?.let {
            // A missing name or tax mode falls back to "Client" and "normal".
            Customer(
                uuid = it,
                fullname = entity.customerName ?: "Client",
                phone = null,
                taxMode = entity.customerTaxMode ?: "normal",
            )
        },
        subtotal = entity.subtotal,
        taxTotal = entity.taxTotal,
        total = entity.total,
        toPay = entity.toPay,
        lines = lines(entity).map {
            HeldLine(it.pricelistItemUuid, it.name, it.quantity, it.unitPrice, it.lineTotal)
        },
    )

    /**
     * Malformed stored JSON yields no lines instead of throwing.
     */
    private fun lines(entity: LocalHoldEntity): List<LocalHoldLine> =
        try {
            json.decodeFromString(linesSerializer, entity.itemsJson)
        } catch (e: Exception) {
            emptyList()
        }

    // ─────────────────────────────────────────────────────────────────────────
    // Convergence
    // ─────────────────────────────────────────────────────────────────────────

    override suspend fun hasWork(shopUuid: String, posUserUuid: String): Boolean =
        dao.pendingCountFor(shopUuid, posUserUuid) > 0

    override suspend fun flush(shopUuid: String, posUserUuid: String): QueueStop? {
        // Synced rows are kept for 48 hours and then purged here, before pending rows are sent.
        dao.deleteSyncedBefore(System.currentTimeMillis() - KeepSyncedMs)

        // A returned QueueStop ends the loop. Rows already handled keep their new state, and later
        // rows stay untouched until the next flush.
        for (entity in dao.pendingFor(shopUuid, posUserUuid)) {
            // Only the pricelist item and quantity are sent. The stored prices and totals are not
            // part of the request.
            val items = lines(entity).map { SaleItemDto(it.pricelistItemUuid, it.quantity) }
            val serverUuid = entity.serverUuid

            // Ligne déjà convergée mais modifiée hors ligne depuis : on met l'attente
            // EXISTANTE à jour, on n'en crée pas une deuxième.
            val result = if (serverUuid != null) {
                safeApiCall("syncHoldUpdate", TAG) {
                    val hold = api.updateHold(
                        uuid = serverUuid,
                        request = HoldUpdateRequest(
                            shopUuid = shopUuid,
                            items = items,
                            customerUuid = entity.customerUuid,
                            label = entity.label,
                        ),
                    ).data.hold
                    // An update keeps the known server uuid. Only the reference is read from the
                    // response.
                    serverUuid to hold.reference
                }
            } else {
                safeApiCall("syncHoldCreate", TAG) {
                    val created = api.createHold(
                        HoldCreateRequest(
                            shopUuid = shopUuid,
                            items = items,
                            customerUuid = entity.customerUuid,
                            label = entity.label,
                            clientTransactionId = entity.id,
                        ),
                    ).data
                    created.uuid to created.reference
                }
            }

            // An edit saved while the request ran is kept: its row is written back, still pending,
            // so that the edit goes out on the next flush.
            val edited = dao.find(entity.id)?.takeIf { it != entity }
            val row = edited ?: entity
            when (result) {
                is ApiResult.Success -> {
                    val (uuid, reference) = result.data
                    dao.upsert(
                        row.copy(
                            status = if (edited != null) "pending" else "synced",
                            serverUuid = uuid,
                            serverReference = reference ?: row.serverReference,
                            attempts = entity.attempts + 1,
                            lastError = null,
                            syncedAt = System.currentTimeMillis(),
                        ),
                    )
                    Log.i(TAG, "Attente ${entity.id} envoyée — $reference")
                }

                is ApiResult.Error -> when {
                    // Network, login and session failures stop the whole flush and leave the row
                    // unchanged, counter included.
                    result.isNetworkFailure -> return QueueStop(SyncBlocker.Offline)
                    result.httpCode == HttpUnauthorized -> return QueueStop(SyncBlocker.NeedsLogin)
                    result.code == CodeNoOpenSession -> return QueueStop(SyncBlocker.NeedsSession)
                    // Erreur serveur (5xx) ou code transitoire : on garde la ligne et on s'arrête.
                    (result.httpCode ?: 0) >= 500 || result.httpCode in TransientHttpCodes -> {
                        dao.upsert(
                            row.copy(
                                attempts = entity.attempts + 1,
                                lastError = result.message,
                            ),
                        )
                        // The status stays "pending", so this row is retried first on the next
                        // flush. Stopping here keeps later rows from going out ahead of it.
                        return QueueStop(SyncBlocker.ServerError, result.message)
                    }
                    else -> {
                        // Erreur définitive : on l'isole au lieu de bloquer les
                        // suivantes. Un serveur qui ne connaît plus NOTRE facture
                        // (404) mérite un message qui dit quoi faire, pas un code
                        // HTTP brut.
                        val message = if (serverUuid != null && result.httpCode == HttpNotFound) {
                            "Cette facture en attente a été encaissée ou supprimée depuis " +
                                "un autre poste. Le panier modifié hors ligne reste sur ce " +
                                "terminal : encaissez-le ou supprimez-le."
                        } else {
                            "Envoi refusé par le serveur : ${result.message}"
                        }
                        // A refused row moves to "rejected" (an edit saved meanwhile stays pending)
                        // and the loop continues with the next row. The message is shown in the
                        // hold list.
                        dao.upsert(
                            row.copy(
                                status = if (edited != null) "pending" else "rejected",
                                attempts = entity.attempts + 1,
                                lastError = message,
                            ),
                        )
                        Log.w(TAG, "Attente ${entity.id} refusée (${result.code}) : ${result.message}")
                    }
                }
            }
        }

        // Null means every pending row was handled without a blocking error.
        return null
    }

    private fun isoWithOffset(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date).let {
            // SimpleDateFormat's "Z" gives the offset as "+0100"; splitting off the last two
            // characters turns it into "+01:00", e.g. "...T10:15:00+0100" becomes
            // "...T10:15:00+01:00".
            it.dropLast(2) + ":" + it.takeLast(2)
        }

    private companion object {
        const val TAG = "PosOffline"
        const val HttpUnauthorized = 401
        const val HttpNotFound = 404
        const val CodeNoOpenSession = "no_open_session"

        // Codes transitoires : le serveur ne se prononce pas sur le fond. Les autres
        // statuts 4xx sont traités comme une erreur définitive.
        val TransientHttpCodes = setOf(408, 425, 429)
        /**
         * 48 h × 3600 s × 1000 ms = 172,800,000 ms.
         */
        const val KeepSyncedMs = 48L * 3600L * 1000L
    }
}
