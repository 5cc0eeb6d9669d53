package cm.ict4u.zbilling.net.pos.data.repository

import android.util.Log
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.api.SaleBatchRequest
import cm.ict4u.zbilling.net.pos.data.api.SaleRequest
import cm.ict4u.zbilling.net.pos.data.api.SessionOpenAccountDto
import cm.ict4u.zbilling.net.pos.data.api.SessionOpenRequest
import cm.ict4u.zbilling.net.pos.data.local.PendingSaleDao
import cm.ict4u.zbilling.net.pos.data.local.PendingSaleEntity
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.offline.OfflineQueue
import cm.ict4u.zbilling.net.pos.data.offline.OfflineStore
import cm.ict4u.zbilling.net.pos.data.offline.QueueStop
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSale
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSaleDetail
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSaleStatus
import cm.ict4u.zbilling.net.pos.domain.model.SyncBlocker
import cm.ict4u.zbilling.net.pos.domain.model.SyncReport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * File des ventes faites hors ligne et synchronisation commune des files locales.
 *
 * Une vente hors ligne est gardée dans [PendingSaleDao] (la requête en JSON et ce qu'il faut
 * pour son reçu), puis envoyée par lot au retour du réseau. Ordre d'une synchronisation :
 * l'ouverture de session en attente, les ventes, puis chaque file enregistrée ([register]).
 * Une vente refusée par le serveur reste sur le terminal, marquée refusée avec la raison.
 */
class OfflineSalesRepository(
    private val apiService: PosApiService,
    private val dao: PendingSaleDao,
    private val offlineStore: OfflineStore,
    private val authRepository: AuthRepository,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val queues = mutableListOf<OfflineQueue>()

    /** One sync at a time, so a tick and a manual sync never send the same sale twice. */
    private val syncMutex = Mutex()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing

    private val _lastReport = MutableStateFlow<SyncReport?>(null)
    val lastReport: StateFlow<SyncReport?> = _lastReport

    /** Ajoute une file locale, vidée après les ventes à chaque synchronisation. */
    fun register(queue: OfflineQueue) {
        queues += queue
    }

    /**
     * Synchronise à chaque retour du réseau, et de nouveau à intervalle régulier tant que du
     * travail attend (un serveur en erreur est réessayé de lui-même).
     */
    fun start(scope: CoroutineScope) {
        val periodic = flow {
            while (true) {
                delay(RetryIntervalMs)
                emit(System.currentTimeMillis())
            }
        }
        scope.launch { merge(NetworkStatus.networkAvailable, periodic).collect(TickCollector(this@OfflineSalesRepository)) }
    }

    /** Un tick : synchronise la boutique du dernier utilisateur connecté, s'il y en a un. */
    internal suspend fun tick() {
        val shopUuid = authRepository.currentShopUuid() ?: return
        sync(shopUuid)
    }

    /** Met une vente en file ; la même transaction mise deux fois en file n'est gardée qu'une fois. */
    suspend fun enqueue(
        request: SaleRequest,
        cashierName: String?,
        detail: OfflineSaleDetail,
        total: Double,
        toPay: Double,
        paid: Double,
    ): OfflineSale {
        dao.find(request.clientTransactionId)?.let { return toDomain(it) }
        val now = Date()
        val number = offlineStore.nextOfflineNumber(now)
        val entity = PendingSaleEntity(
            clientTransactionId = request.clientTransactionId,
            shopUuid = request.shopUuid,
            posUserUuid = authRepository.currentUserUuid().orEmpty(),
            cashierName = cashierName.orEmpty(),
            offlineNumber = number,
            createdAt = now.time,
            requestJson = json.encodeToString(
                SaleRequest.serializer(),
                request.copy(offline = true, offlineReference = number),
            ),
            detailJson = json.encodeToString(OfflineSaleDetail.serializer(), detail),
            total = total,
            toPay = toPay,
            paid = paid,
            status = PendingSaleEntity.STATUS_PENDING,
        )
        dao.insert(entity)
        Log.i(TAG, "Vente gardée hors ligne — $number")
        return toDomain(entity)
    }

    /** Ventes hors ligne de la boutique, les plus récentes d'abord. */
    fun sales(shopUuid: String): Flow<List<OfflineSale>> = SalesFlow(dao.observeForShop(shopUuid), this)

    fun pendingCount(shopUuid: String): Flow<Int> = dao.observeCount(shopUuid, PendingSaleEntity.STATUS_PENDING)

    fun rejectedCount(shopUuid: String): Flow<Int> = dao.observeCount(shopUuid, PendingSaleEntity.STATUS_REJECTED)

    suspend fun unsentCountForCurrentUser(shopUuid: String): Int =
        dao.countFor(shopUuid, authRepository.currentUserUuid().orEmpty(), PendingSaleEntity.STATUS_PENDING)

    suspend fun rejectedCountForCurrentUser(shopUuid: String): Int =
        dao.countFor(shopUuid, authRepository.currentUserUuid().orEmpty(), PendingSaleEntity.STATUS_REJECTED)

    /** Une ouverture de session faite hors ligne attend-elle encore le serveur ? */
    fun hasPendingOpening(shopUuid: String): Boolean =
        offlineStore.pendingOpening(shopUuid, authRepository.currentUserUuid().orEmpty()) != null

    /** Remet en file une vente refusée ; elle part à la prochaine synchronisation. */
    suspend fun retryRejection(id: String) {
        val entity = dao.find(id) ?: return
        if (entity.status != PendingSaleEntity.STATUS_REJECTED) return
        dao.update(entity.copy(status = PendingSaleEntity.STATUS_PENDING, lastError = null, lastErrorCode = null))
    }

    suspend fun retry(id: String) = retryRejection(id)

    /**
     * Envoie ce qui attend pour l'utilisateur connecté dans [shopUuid] : ouverture de session,
     * ventes, puis les autres files. S'arrête au premier blocage, décrit dans le rapport.
     */
    suspend fun sync(shopUuid: String): SyncReport = syncMutex.withLock {
        _isSyncing.value = true
        try {
            val user = authRepository.currentUserUuid().orEmpty()
            runSync(shopUuid, user).also { _lastReport.value = it }
        } finally {
            _isSyncing.value = false
        }
    }

    private suspend fun runSync(shopUuid: String, user: String): SyncReport {
        dao.deleteSyncedBefore(System.currentTimeMillis() - KeepSyncedMs)
        val opening = offlineStore.pendingOpening(shopUuid, user)
        val pending = dao.pendingFor(shopUuid, user)
        val busyQueues = queues.filter { it.hasWork(shopUuid, user) }
        if (opening == null && pending.isEmpty() && busyQueues.isEmpty()) return SyncReport()

        var sent = 0
        var rejected = 0
        suspend fun report(blocker: SyncBlocker?, message: String? = null) = SyncReport(
            sent, rejected, dao.countFor(shopUuid, user, PendingSaleEntity.STATUS_PENDING), blocker, message,
        )

        // Un statut « hors ligne » peut être périmé : on sonde le serveur avant d'abandonner.
        if (!NetworkStatus.isOnline() && !authRepository.probeServer()) return report(SyncBlocker.Offline)
        if (authRepository.needsOnlineAuth && !authRepository.ensureOnlineAuth()) {
            return report(if (NetworkStatus.isOnline()) SyncBlocker.NeedsLogin else SyncBlocker.Offline)
        }

        // 1. L'ouverture de session faite hors ligne, à sa date de saisie.
        if (opening != null) {
            val opened = safeApiCall("syncSessionOpening", TAG) {
                apiService.openSession(
                    SessionOpenRequest(
                        shopUuid = shopUuid,
                        accounts = opening.amounts.map { SessionOpenAccountDto(it.key, it.value) },
                        note = opening.note,
                        date = isoWithOffset(Date(opening.createdAt)),
                    ),
                )
            }
            when {
                opened is ApiResult.Success -> offlineStore.clearPendingOpening(shopUuid, user)
                opened is ApiResult.Error && opened.isNetworkFailure -> return report(SyncBlocker.Offline)
                opened is ApiResult.Error && opened.httpCode == HttpUnauthorized -> return report(SyncBlocker.NeedsLogin)
                // Other refusals (e.g. a session already open) leave the opening for sessionStatus.
                else -> Log.w(TAG, "Ouverture hors ligne refusée : ${(opened as ApiResult.Error).message}")
            }
        }

        // 2. Les ventes, en un lot, dans l'ordre de saisie.
        // Une requête illisible ne peut pas partir : elle est refusée sans appel au serveur.
        val requests = pending.mapNotNull { entity ->
            runCatching { json.parseToJsonElement(entity.requestJson).jsonObject }.getOrElse {
                dao.update(entity.copy(status = PendingSaleEntity.STATUS_REJECTED, lastError = "Saisie illisible sur le terminal."))
                rejected++
                null
            }
        }
        if (requests.isNotEmpty()) {
            val batch = safeApiCall("syncSales", TAG) {
                apiService.createSalesBatch(SaleBatchRequest(shopUuid, requests)).data.results
            }
            val results = when (batch) {
                is ApiResult.Success -> batch.data.associateBy { it.clientTransactionId }
                is ApiResult.Error -> return when {
                    batch.isNetworkFailure -> report(SyncBlocker.Offline)
                    batch.httpCode == HttpUnauthorized -> report(SyncBlocker.NeedsLogin)
                    batch.code == CodeNoOpenSession -> report(SyncBlocker.NeedsSession)
                    else -> report(SyncBlocker.ServerError, batch.message)
                }
            }
            var stop: QueueStop? = null
            for (entity in pending) {
                val result = results[entity.clientTransactionId] ?: continue
                val sale = result.sale
                if (result.success && sale != null) {
                    dao.update(
                        entity.copy(
                            status = PendingSaleEntity.STATUS_SYNCED,
                            attempts = entity.attempts + 1,
                            lastError = null,
                            lastErrorCode = null,
                            serverReference = sale.reference,
                            serverUuid = sale.uuid,
                            syncedAt = System.currentTimeMillis(),
                        ),
                    )
                    sent++
                    continue
                }
                val code = result.error?.code
                val message = result.error?.message ?: "Refus sans explication."
                val status = result.status ?: 0
                when {
                    // Blocages communs à tout le lot : la vente reste en attente, telle quelle.
                    status == HttpUnauthorized -> stop = stop ?: QueueStop(SyncBlocker.NeedsLogin)
                    code == CodeNoOpenSession -> stop = stop ?: QueueStop(SyncBlocker.NeedsSession)
                    status >= 500 || status in TransientHttpCodes -> {
                        dao.update(entity.copy(attempts = entity.attempts + 1, lastError = message, lastErrorCode = code))
                        stop = stop ?: QueueStop(SyncBlocker.ServerError, message)
                    }
                    else -> {
                        // Refus définitif : la vente est isolée, les suivantes partent.
                        dao.update(
                            entity.copy(
                                status = PendingSaleEntity.STATUS_REJECTED,
                                attempts = entity.attempts + 1,
                                lastError = message,
                                lastErrorCode = code,
                            ),
                        )
                        rejected++
                        Log.w(TAG, "${entity.offlineNumber} refusée ($code) : $message")
                    }
                }
            }
            Log.i(TAG, "Ventes hors ligne : $sent envoyée(s), $rejected refusée(s)")
            if (stop != null) return report(stop.blocker, stop.message)
        }

        // 3. Les autres files (opérations de caisse, attentes).
        for (queue in busyQueues) {
            val stop = queue.flush(shopUuid, user) ?: continue
            Log.w(TAG, "File « ${queue.name} » arrêtée : ${stop.blocker}")
            return report(stop.blocker, stop.message)
        }
        return report(null)
    }

    /** Vue du domaine d'une vente en file ; un détail illisible donne un reçu vide. */
    internal fun toDomain(entity: PendingSaleEntity): OfflineSale = OfflineSale(
        id = entity.clientTransactionId,
        offlineNumber = entity.offlineNumber,
        posUserUuid = entity.posUserUuid,
        cashierName = entity.cashierName,
        createdAt = entity.createdAt,
        total = entity.total,
        toPay = entity.toPay,
        paid = entity.paid,
        status = when (entity.status) {
            PendingSaleEntity.STATUS_SYNCED -> OfflineSaleStatus.Synced
            PendingSaleEntity.STATUS_REJECTED -> OfflineSaleStatus.Rejected
            else -> OfflineSaleStatus.Pending
        },
        detail = runCatching { json.decodeFromString(OfflineSaleDetail.serializer(), entity.detailJson) }
            .getOrElse { OfflineSaleDetail(emptyList(), emptyList()) },
        serverReference = entity.serverReference,
        lastError = entity.lastError,
        // A request that no longer decodes cannot be sent again.
        retryable = runCatching { json.parseToJsonElement(entity.requestJson).jsonObject }.isSuccess,
        note = entity.note,
    )

    private fun isoWithOffset(date: Date): String {
        val raw = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date)
        return raw.dropLast(2) + ":" + raw.takeLast(2)
    }

    private companion object {
        const val TAG = "PosOffline"
        const val HttpUnauthorized = 401
        const val CodeNoOpenSession = "no_open_session"
        val TransientHttpCodes = setOf(408, 425, 429)

        /** Nouvel essai automatique tant que du travail attend. */
        const val RetryIntervalMs = 30_000L

        /** Les ventes envoyées restent visibles (et réimprimables) sept jours. */
        const val KeepSyncedMs = 7L * 24L * 3_600_000L
    }
}
