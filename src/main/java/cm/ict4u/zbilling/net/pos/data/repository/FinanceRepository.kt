/*
 * Records quick till operations (debts and expenses without a sale) for a shop, and serves the
 * data the finance screens read. Reads (shop context, favorites, reasons and session operations)
 * go through cachedCall. It saves each successful server reply in OfflineStore under a key that
 * includes the shop and the signed-in user, and returns the saved copy when the terminal is
 * offline or the network fails. The record method posts online; if the network fails or it is
 * offline, it saves the request as a pending row through the DAO. Transfers, wallet movements,
 * invoice payments, pinning and contact creation need the network and are never queued. As an
 * OfflineQueue, flush later sends the pending rows in order, marks each one synced or rejected,
 * and stops at the first blocker; retry and discard act on rejected rows.
 */
package cm.ict4u.zbilling.net.pos.data.repository

import android.util.Log

import cm.ict4u.zbilling.net.pos.data.api.ContactCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.ContactDto
import cm.ict4u.zbilling.net.pos.data.api.CustomerCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.FavoritePinRequest
import cm.ict4u.zbilling.net.pos.data.api.FinanceContextDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceFavoriteDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceFavoritesDataDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationRequest
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationsDataDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceReasonsDto
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.api.PurchasePaymentRequest
import cm.ict4u.zbilling.net.pos.data.api.SalePaymentDto
import cm.ict4u.zbilling.net.pos.data.api.TransferRequest
import cm.ict4u.zbilling.net.pos.data.api.WalletMovementRequest
import cm.ict4u.zbilling.net.pos.data.local.PendingFinanceOpDao
import cm.ict4u.zbilling.net.pos.data.local.PendingFinanceOpEntity
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.offline.OfflineQueue
import cm.ict4u.zbilling.net.pos.data.offline.OfflineStore
import cm.ict4u.zbilling.net.pos.data.offline.QueueStop
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.FinanceAccount
import cm.ict4u.zbilling.net.pos.domain.model.FinanceContext
import cm.ict4u.zbilling.net.pos.domain.model.FinanceFavorite
import cm.ict4u.zbilling.net.pos.domain.model.FinanceFavorites
import cm.ict4u.zbilling.net.pos.domain.model.FinanceLabel
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.FinancePermissions
import cm.ict4u.zbilling.net.pos.domain.model.FinanceReasons
import cm.ict4u.zbilling.net.pos.domain.model.FinanceWallet
import cm.ict4u.zbilling.net.pos.domain.model.LabelGroup
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.OperationKind
import cm.ict4u.zbilling.net.pos.domain.model.QueuedStatus
import cm.ict4u.zbilling.net.pos.domain.model.SessionOperations
import cm.ict4u.zbilling.net.pos.domain.model.SyncBlocker
import cm.ict4u.zbilling.net.pos.domain.model.TransferDestination
import cm.ict4u.zbilling.net.pos.domain.model.TransferFavorite
import cm.ict4u.zbilling.net.pos.domain.model.WalletScenario

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Enregistre les opérations financières rapides (dettes, dépenses sans vente)
 * dans la caisse ouverte. Hors ligne, la saisie est gardée dans le journal
 * local puis envoyée au retour du réseau.
 */
class FinanceRepository(
    internal val api: PosApiService,
    private val dao: PendingFinanceOpDao,
    private val store: OfflineStore,
    private val auth: AuthRepository,
) : OfflineQueue {

    /**
     * Label for this queue, required by OfflineQueue.
     */
    override val name = "opérations de caisse"

    /**
     * The same instance encodes and decodes the pending requests held in each row's requestJson;
     * with ignoreUnknownKeys, extra keys in stored JSON do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Serializer for the list of known contacts kept in OfflineStore under contactsKey.
     */
    private val contactsSerializer = ListSerializer(ContactDto.serializer())

    /** Les données mises en cache sont propres au compte connecté. */
    internal val userKey get() = auth.currentUserUuid() ?: ""
    /**
     * Unlike the other cache keys, this one holds only the shop and not the user, so every user of
     * the shop on this terminal shares the known contacts.
     */
    private val contactsKey get() = "fin_contacts|${auth.currentShopUuid().orEmpty()}"

    // --- Contexte de boutique --------------------------------------------

    suspend fun context(shopUuid: String): ApiResult<FinanceContext> =
        when (
            val result = cachedCall("financeContext", "fin_ctx|$shopUuid|${userKey}", FinanceContextDto.serializer()) {
                // Only the data part of the reply is cached, as a FinanceContextDto; the mapping
                // to the domain model runs after cachedCall, on both fresh and cached data.
                api.financeContext(shopUuid).data
            }
        ) {
            is ApiResult.Success -> ApiResult.Success(result.data.toDomain())
            is ApiResult.Error -> result
        }

    // --- Favoris ---------------------------------------------------------

    suspend fun favorites(shopUuid: String): ApiResult<FinanceFavorites> =
        when (
            val result = cachedCall(
                "financeFavorites",
                "fin_fav|$shopUuid|${userKey}",
                FinanceFavoritesDataDto.serializer(),
            ) {
                // The cached DTO keeps credit and debit favorites apart, and each list is mapped
                // to domain favorites separately.
                api.financeFavorites(shopUuid).data
            }
        ) {
            is ApiResult.Success -> ApiResult.Success(
                FinanceFavorites(
                    credit = result.data.favorites.credit.map { it.toDomain() },
                    debit = result.data.favorites.debit.map { it.toDomain() },
                ),
            )
            is ApiResult.Error -> result
        }

    /** Épingle ou désépingle un favori ; renvoie l'état épinglé renvoyé par le serveur. */
    suspend fun togglePin(shopUuid: String, favorite: FinanceFavorite): ApiResult<Boolean> {
        // There is no cache here: the Boolean returned is the pinned flag from the server's reply,
        // not the opposite of favorite.pinned.
        val result = safeApiCall("pinFinanceFavorite") {
            api.pinFinanceFavorite(
                FavoritePinRequest(
                    shopUuid = shopUuid,
                    accountUuid = favorite.accountUuid,
                    opType = favorite.opType.api,
                    name = favorite.name,
                    category = favorite.category,
                    partnerUuid = favorite.partnerUuid,
                ),
            ).data.pinned
        }
        // Only a network failure is replaced by the offline message; any other error, such as an
        // HTTP refusal, reaches the caller unchanged.
        return if (result is ApiResult.Error) {
            result.networkAware("Hors ligne : l'épinglage demande le réseau.")
        } else {
            result
        }
    }

    // --- Motifs réutilisables --------------------------------------------

    suspend fun reasons(shopUuid: String, opType: OpType): ApiResult<FinanceReasons> =
        when (
            val result = cachedCall(
                "financeReasons",
                "fin_reasons|$shopUuid|${userKey}|${opType.api}",
                FinanceReasonsDto.serializer(),
            ) {
                // The cache key ends with opType.api, so the credit and debit reason lists are
                // cached and served separately.
                api.financeReasons(shopUuid, opType.api).data
            }
        ) {
            is ApiResult.Success -> {
                // Labels with blank text and blank categories are dropped. A label group "mine"
                // maps to Mine and "reference" maps to Reference; any other value, such as
                // "shared", maps to Space. labelCategories passes through unchanged.
                val data = result.data
                ApiResult.Success(
                    FinanceReasons(
                        labels = data.labels
                            .filter { it.text.isNotBlank() }
                            .map { dto ->
                                FinanceLabel(
                                    text = dto.text,
                                    group = when (dto.group) {
                                        "mine" -> LabelGroup.Mine
                                        "reference" -> LabelGroup.Reference
                                        else -> LabelGroup.Space
                                    },
                                )
                            },
                        categories = data.categories.filter { it.isNotBlank() },
                        labelCategories = data.labelCategories,
                    ),
                )
            }
            is ApiResult.Error -> result
        }

    // --- Contacts (créanciers / débiteurs) --------------------------------

    private fun knownContacts(): List<ContactDto> =
        store.get(contactsKey, contactsSerializer) ?: emptyList()

    /**
     * Returning early on an empty list leaves the stored contacts untouched.
     */
    private fun rememberContacts(contacts: List<ContactDto>) {
        if (contacts.isEmpty()) return
        // The new contacts go first and replace any stored entry with the same uuid, and the older
        // entries follow. For example, 3 new contacts plus 499 known ones (one of them a
        // duplicate) give 3 + 498 = 501 entries, which are cut to 500, dropping the oldest one at
        // the tail.
        val merged = (contacts + knownContacts().filterNot { known -> contacts.any { it.uuid == known.uuid } })
            .take(MaxKnownContacts)
        store.put(contactsKey, contactsSerializer, merged)
    }

    /**
     * Offline search runs over the stored contacts. The name match ignores case; the phone match
     * is a plain substring, and a null phone never matches. An empty query matches every name, so
     * the first 20 stored contacts are returned, most recently remembered first.
     */
    private fun searchKnown(query: String): List<Customer> =
        knownContacts()
            .filter {
                it.fullname.contains(query, ignoreCase = true) ||
                    it.phone?.contains(query) == true
            }
            .take(MaxOfflineResults)
            .map { Customer(it.uuid, it.fullname, it.phone, it.taxMode) }

    /** Recherche par nom ou téléphone, comme les clients. */
    suspend fun searchContacts(query: String): ApiResult<List<Customer>> {
        // When NetworkStatus already reports offline, the network is not tried at all.
        if (!NetworkStatus.isOnline()) return ApiResult.Success(searchKnown(query))
        // A 404/405 reply without a business code on this route is retried once against customer
        // search, and each customer is turned into a ContactDto with the single role "customer".
        var result = safeApiCall("searchContacts") {
            api.searchContacts(query).data.contacts
        }
        if (result is ApiResult.Error && result.isRouteMissing()) {
            // Route absente : repli sur la recherche de clients.
            result = safeApiCall("searchCustomers") {
                api.searchCustomers(query).data.customers.map {
                    ContactDto(it.uuid, it.fullname, it.phone, listOf("customer"), it.taxMode)
                }
            }
        }
        // Every successful result, from either route, is added to the known contacts, so a later
        // offline search can find it.
        return when (result) {
            is ApiResult.Success -> {
                rememberContacts(result.data)
                ApiResult.Success(result.data.map { Customer(it.uuid, it.fullname, it.phone, it.taxMode) })
            }
            is ApiResult.Error -> if (result.isNetworkFailure) {
                // Réseau qui lâche : on retombe sur les contacts déjà connus.
                ApiResult.Success(searchKnown(query))
            } else {
                // Errors other than network failures are returned as they are, without the
                // route-missing message and without offline results.
                result
            }
        }
    }

    /**
     * Creation needs the network. On success the new contact is added to the known contacts so
     * that offline searches can find it.
     */
    suspend fun createContact(name: String, phone: String?, supplier: Boolean): ApiResult<Customer> {
        // A blank or whitespace-only phone becomes null; the trimmed value is both sent and kept
        // in the returned Customer, rather than the phone the server replies with.
        val trimmedPhone = phone?.trim()?.ifEmpty { null }
        // The role sent is "supplier" or "customer", depending on the supplier flag.
        var result = safeApiCall("createContact") {
            val data = api.createContact(
                ContactCreateRequest(
                    name = name.trim(),
                    role = if (supplier) "supplier" else "customer",
                    phone = trimmedPhone,
                ),
            ).data
            Customer(data.uuid, data.fullname, trimmedPhone)
        }
        // When the contact route is missing, a supplier cannot be created, so the caller gets a
        // fixed message; a customer falls back to the customer creation route with the same
        // trimmed name and phone.
        if (result is ApiResult.Error && result.isRouteMissing()) {
            // Route absente : seule la création de client reste possible.
            result = if (supplier) {
                ApiResult.Error(
                    "La création d'un fournisseur depuis le terminal n'est pas encore disponible sur ce serveur.",
                )
            } else {
                safeApiCall("createCustomer") {
                    val data = api.createCustomer(
                        CustomerCreateRequest(name.trim(), "", phone = trimmedPhone),
                    ).data
                    Customer(data.uuid, data.fullname, trimmedPhone)
                }
            }
        }
        // The created contact is stored with the same role that was requested, including when it
        // came from the customer fallback.
        if (result is ApiResult.Success) {
            rememberContacts(
                listOf(
                    ContactDto(
                        result.data.uuid,
                        result.data.fullname,
                        trimmedPhone,
                        listOf(if (supplier) "supplier" else "customer"),
                    ),
                ),
            )
        }
        // A network failure from either route becomes the offline message; route-missing and
        // server errors keep their own message.
        return if (result is ApiResult.Error) {
            result.networkAware("Hors ligne : un nouveau contact ne peut être créé qu'en ligne.")
        } else {
            result
        }
    }

    // --- Enregistrement d'une opération -----------------------------------

    /**
     * Enregistre l'opération. En ligne : tentative immédiate, repli sur le
     * journal local si le réseau tombe. Hors ligne : file d'attente directe.
     */
    suspend fun record(
        shopUuid: String,
        clientTransactionId: String,
        account: FinanceAccount,
        opType: OpType,
        amount: Long,
        name: String,
        category: String?,
        partner: Customer,
        reference: String?,
        note: String?,
        allowNegative: Boolean,
        operatorName: String,
    ): ApiResult<FinanceOperation> {
        // Text fields are trimmed, and blank optional fields become null. The amount, a Long, is
        // sent as a Double. allowNegative is sent as true or as null, never as false. The same
        // request object is both posted and queued, so the queued copy matches what was tried
        // online.
        val request = FinanceOperationRequest(
            shopUuid = shopUuid,
            clientTransactionId = clientTransactionId,
            accountUuid = account.uuid,
            opType = opType.api,
            amount = amount.toDouble(),
            name = name.trim(),
            category = category?.trim()?.ifEmpty { null },
            partnerUuid = partner.uuid,
            reference = reference?.trim()?.ifEmpty { null },
            note = note?.trim()?.ifEmpty { null },
            allowNegative = if (allowNegative) true else null,
        )
        // This branch is taken only when NetworkStatus reports online; otherwise the operation is
        // queued without any network attempt.
        if (NetworkStatus.isOnline()) {
            // Renouvelle l'autorisation en ligne avant l'envoi si nécessaire.
            if (auth.needsOnlineAuth) auth.ensureOnlineAuth()
            // The first post. If it fails with 401 and a forced re-authentication returns true,
            // the same request, with the same clientTransactionId, is posted exactly once more.
            val result = post(request)
            val recovered = if (result is ApiResult.Error && result.httpCode == HttpUnauthorized &&
                auth.ensureOnlineAuth(force = true)
            ) post(request) else result
            // Réseau qui part en plein envoi : la saisie n'est pas perdue.
            if (recovered is ApiResult.Error && (recovered.isNetworkFailure || !NetworkStatus.isOnline())) {
                // The caller gets a Success carrying the queued view, with status "pending_sync"
                // and queued Pending, not a server operation.
                return ApiResult.Success(
                    enqueue(
                        QueuedOperationDraft(request, account.name, partner.fullname),
                        account.mode,
                        operatorName,
                    ),
                )
            }
            // A server refusal or other non-network error is returned to the caller and is not
            // queued, so the operator can correct the entry.
            return recovered
        }
        // Offline path: the caller receives Success with the locally stored pending view in place
        // of a server operation.
        val queued = enqueue(
            QueuedOperationDraft(request, account.name, partner.fullname),
            account.mode,
            operatorName,
        )
        // Success is returned even though nothing reached the server; the queued field of the
        // operation says it is pending.
        return ApiResult.Success(queued)
    }

    /**
     * Bounds one online attempt to OnlineTimeoutMs, so that record can fall back to the queue
     * instead of waiting on a hanging connection.
     */
    private suspend fun post(request: FinanceOperationRequest): ApiResult<FinanceOperation> {
        // withTimeoutOrNull returns null only when the 15 s limit is reached; a completed attempt,
        // whether Success or Error, is returned as it is.
        val result = withTimeoutOrNull(OnlineTimeoutMs) {
            // An Error goes through routeAware, so a missing route reaches the operator as
            // FinancesUnavailable rather than a raw 404/405.
            val attempt = safeApiCall("recordFinanceOperation") { RecordFinanceOperationCall(this@FinanceRepository, request)() }
            if (attempt is ApiResult.Error) attempt.routeAware() else attempt
        }
        // Délai dépassé : le serveur est signalé injoignable.
        if (result == null) NetworkStatus.reportUnreachable()
        // The generic network message stands in when the attempt timed out.
        return result
            ?: ApiResult.Error("Erreur réseau. Vérifiez votre connexion et réessayez.")
    }

    /**
     * Saves one operation as a pending row and returns its domain view; the offline number and
     * date are fixed here, when the entry is made.
     */
    private suspend fun enqueue(
        draft: QueuedOperationDraft,
        accountMode: String,
        operatorName: String,
    ): FinanceOperation {
        // Queuing is idempotent on clientTransactionId: when a row already exists, its view is
        // returned without a new insert or a new offline number.
        dao.find(draft.request.clientTransactionId)?.let { return it.toDomain() }
        // This single Date is used for the offline number, for createdAt and for the date stored
        // in the request, so all three agree.
        val date = Date()
        // The number is also written into the request as offlineReference, so the server receives
        // the same reference the operator saw.
        val number = store.nextOfflineOperationNumber(date)
        val entity = PendingFinanceOpEntity(
            clientTransactionId = draft.request.clientTransactionId,
            shopUuid = draft.request.shopUuid,
            posUserUuid = userKey,
            operatorName = operatorName,
            offlineNumber = number,
            createdAt = date.time,
            requestJson = json.encodeToString(
                FinanceOperationRequest.serializer(),
                // Date de la saisie, pas celle de l'envoi.
                draft.request.copy(offline = true, date = isoWithOffset(date), offlineReference = number),
            ),
            accountName = draft.accountName,
            accountMode = accountMode,
            partnerName = draft.partnerName,
            status = "pending",
        )
        // The row is inserted with status "pending", which is the status that hasWork and flush
        // pick up.
        dao.insert(entity)
        Log.i(TAG, "Opération gardée hors ligne — $number")
        // The view is built from the stored entity, so the caller sees the same thing that
        // unsentOperations will later list.
        return entity.toDomain()
    }

    // --- Journal local : lecture, reprise, abandon --------------------------

    /** Opérations en attente ou refusées de la boutique, pour le caissier connecté, en direct. */
    fun unsentOperations(shopUuid: String): Flow<List<FinanceOperation>> =
        UnsentOperationsFlow(dao.observeUnsent(shopUuid), this)

    /**
     * Returns null when the row is gone or its JSON cannot be decoded; otherwise it rebuilds the
     * draft with the stored account and partner names.
     */
    suspend fun queuedDraft(localId: String): QueuedOperationDraft? {
        val entity = dao.find(localId) ?: return null
        val request = decode(entity) ?: return null
        return QueuedOperationDraft(request, entity.accountName, entity.partnerName)
    }

    /**
     * Remet en attente une opération refusée. [allowNegative] autorise
     * cette fois un solde négatif.
     */
    suspend fun retry(localId: String, allowNegative: Boolean = false) {
        // Rows other than rejected ones are left alone, so calling this on a pending or synced row
        // does nothing.
        val entity = dao.find(localId) ?: return
        if (entity.status != "rejected") return
        val request = decode(entity) ?: return
        // allowNegative can only be switched on here: with false, the stored request is kept as it
        // is, including an earlier true.
        val updated = if (allowNegative) request.copy(allowNegative = true) else request
        // The row goes back to "pending" and its errors are cleared, while attempts is kept; the
        // next flush sends it again.
        dao.update(
            entity.copy(
                status = "pending",
                lastError = null,
                lastErrorCode = null,
                requestJson = json.encodeToString(FinanceOperationRequest.serializer(), updated),
            ),
        )
    }

    /**
     * Deletes the row whatever its status, so pending and synced rows are removed as well.
     */
    suspend fun discard(localId: String) {
        dao.delete(localId)
    }

    /** Code d'erreur du dernier refus d'une opération, s'il existe encore. */
    suspend fun queuedErrorCode(localId: String): String? = dao.find(localId)?.lastErrorCode

    // --- Transferts, portefeuilles, factures ---------------------------------

    /** Transfert entre deux comptes de la boutique ; demande le réseau. */
    suspend fun transfer(
        shopUuid: String,
        clientTransactionId: String,
        source: FinanceAccount,
        destination: TransferDestination,
        amount: Long,
        note: String?,
    ): ApiResult<FinanceOperation> {
        // Transfers are never queued: a network failure ends as an error.
        val result = safeApiCall("transferFunds") {
            val data = api.transferFunds(
                TransferRequest(
                    shopUuid = shopUuid,
                    clientTransactionId = clientTransactionId,
                    srcAccountUuid = source.uuid,
                    dstAccountUuid = destination.uuid,
                    amount = amount.toDouble(),
                    note = note?.trim()?.ifEmpty { null },
                ),
            ).data
            // The outgoing leg from the server is used when it is present; otherwise a local Debit
            // view is built. In both cases, note and counterpartName are replaced by the values
            // passed in, and the untrimmed note is shown.
            val fromServer = data.transfer.outgoing?.toDomain()
            (fromServer ?: localView(
                kind = OperationKind.TransferOut,
                opType = OpType.Debit,
                status = data.transfer.status,
                amount = amount,
                name = "Transfert vers ${destination.name}",
                accountName = source.name,
            )).copy(note = note, counterpartName = destination.name)
        }
        // routeAware runs first, so a missing route becomes FinancesUnavailable; networkAware then
        // turns a network failure into the offline message.
        return if (result is ApiResult.Error) {
            result.routeAware().networkAware("Hors ligne : un transfert demande le réseau.")
        } else {
            result
        }
    }

    /**
     * Mouvement manuel d'un portefeuille client ; demande le réseau. La
     * réponse peut porter la contrepartie créée dans le compte ([account]).
     */
    suspend fun walletMovement(
        shopUuid: String,
        clientTransactionId: String,
        wallet: FinanceWallet,
        scenario: WalletScenario,
        account: FinanceAccount,
        amount: Long,
        note: String?,
    ): ApiResult<FinanceOperation> {
        // Wallet movements are never queued. Amount and note are normalised the same way as in
        // record.
        val result = safeApiCall("walletMovement") {
            val data = api.walletMovement(
                wallet.uuid,
                WalletMovementRequest(
                    shopUuid = shopUuid,
                    clientTransactionId = clientTransactionId,
                    scenario = scenario.api,
                    accountUuid = account.uuid,
                    amount = amount.toDouble(),
                    note = note?.trim()?.ifEmpty { null },
                ),
            ).data
            // À défaut de contrepartie, vue locale dans le sens réel du mouvement.
            val fromServer = data.movement.accountOperation?.toDomain()
            (fromServer ?: localView(
                kind = OperationKind.Wallet,
                opType = scenario.realDirection,
                status = data.movement.status,
                amount = amount,
                name = "${scenario.label} — ${wallet.name}",
                accountName = account.name,
            )).copy(
                kind = OperationKind.Wallet,
                note = note,
                // Le portefeuille reste le partenaire affiché, même quand
                // aucune contrepartie n'a été créée dans le compte.
                partnerName = fromServer?.partnerName ?: wallet.name,
            )
        }
        // Same error handling as transfer: a missing route gives FinancesUnavailable, and a
        // network failure gives the offline message.
        return if (result is ApiResult.Error) {
            result.routeAware().networkAware("Hors ligne : un mouvement de portefeuille demande le réseau.")
        } else {
            result
        }
    }

    /** Vue locale d'une opération quand le serveur n'en renvoie pas le détail. */
    private fun localView(
        kind: OperationKind,
        opType: OpType,
        status: String,
        amount: Long,
        name: String,
        accountName: String,
    ) = FinanceOperation(
        uuid = null,
        number = null,
        offlineReference = null,
        date = isoWithOffset(Date()),
        kind = kind,
        opType = opType,
        status = status,
        amount = amount.toDouble(),
        name = name,
        category = null,
        note = null,
        accountName = accountName,
        partnerName = null,
    )

    /** Règle une facture fournisseur depuis un compte de la boutique ; demande le réseau. */
    suspend fun payPurchaseInvoice(
        shopUuid: String,
        invoiceUuid: String,
        invoiceReference: String?,
        clientTransactionId: String,
        account: FinanceAccount,
        amount: Long,
        allowNegative: Boolean,
        supplierName: String?,
    ): ApiResult<FinanceOperation> {
        // The whole amount is paid as a single payment line from the chosen account; allowNegative
        // is sent as true or as null.
        val result = safeApiCall("payPurchaseInvoice") {
            val data = api.payPurchaseInvoice(
                invoiceUuid,
                PurchasePaymentRequest(
                    shopUuid,
                    clientTransactionId,
                    listOf(SalePaymentDto(account.uuid, amount.toDouble())),
                    if (allowNegative) true else null,
                ),
            ).data
            // Logs the reference returned and whether the server treated the call as a replay.
            Log.i(
                "PosApi",
                "payPurchaseInvoice OK — réf=${data.invoice?.reference} replay=${data.replay}",
            )
            // The first operation returned is used. With none, a local Debit view is built with
            // status "confirm". Its name is trimmed, so a null reference gives "Règlement" with no
            // trailing space.
            data.operations.firstOrNull()?.toDomain()
                ?: localView(
                    kind = OperationKind.InvoicePayment,
                    opType = OpType.Debit,
                    status = "confirm",
                    amount = amount,
                    name = "Règlement ${invoiceReference ?: ""}".trim(),
                    accountName = account.name,
                ).copy(partnerName = supplierName, invoiceReference = invoiceReference)
        }
        // Errors are handled as in the other network-only actions: route-missing first, then
        // offline.
        return if (result is ApiResult.Error) {
            result.routeAware().networkAware("Hors ligne : le règlement d'une facture demande le réseau.")
        } else {
            result
        }
    }

    // --- Opérations de la session ouverte ---------------------------------

    /**
     * Opérations de la caisse ouverte avec leurs totaux. Cache local comme
     * les autres lectures, clé propre au compte.
     */
    suspend fun sessionOperations(shopUuid: String): ApiResult<SessionOperations> =
        when (
            val result = cachedCall(
                "financeOperations",
                "fin_ops|$shopUuid|${userKey}",
                FinanceOperationsDataDto.serializer(),
            ) {
                // Cached per shop and user. The last field of SessionOperations is taken from
                // NetworkStatus when the data is mapped, not from whether it came from the cache.
                api.financeOperations(shopUuid).data
            }
        ) {
            is ApiResult.Success -> {
                val data = result.data
                ApiResult.Success(
                    SessionOperations(
                        data.operations.map { it.toDomain() },
                        data.totals.income,
                        data.totals.expenses,
                        data.totals.transfersOut,
                        data.totals.transfersIn,
                        NetworkStatus.isOnline(),
                    ),
                )
            }
            is ApiResult.Error -> result
        }

    /** Détail d'une opération, lu sur le serveur. */
    suspend fun operationDetail(shopUuid: String, uuid: String): ApiResult<FinanceOperation> {
        // Read straight from the server with no cache, so when offline only the error message
        // changes.
        val result = safeApiCall("financeOperation") {
            api.financeOperation(uuid, shopUuid).data.operation.toDomain()
        }
        return if (result is ApiResult.Error) {
            result.routeAware().networkAware("Hors ligne : le détail de cette opération est sur le serveur.")
        } else {
            result
        }
    }

    // --- File de synchronisation -------------------------------------------

    override suspend fun hasWork(shopUuid: String, posUserUuid: String): Boolean =
        dao.pendingCountFor(shopUuid, posUserUuid) > 0

    /** Envoie les opérations en attente ; s'arrête au premier blocage. */
    override suspend fun flush(shopUuid: String, posUserUuid: String): QueueStop? {
        // Purge des lignes synchronisées depuis plus de sept jours.
        dao.deleteSyncedBefore(System.currentTimeMillis() - KeepSyncedMs)
        // Rows are sent one by one, in the order pendingFor returns them; a return inside the when
        // stops the whole pass.
        dao.pendingFor(shopUuid, posUserUuid).forEach { entity ->
            val request = decode(entity) ?: run {
                // A row whose JSON cannot be decoded is rejected without counting an attempt, and
                // the pass moves on to the next row.
                dao.update(
                    entity.copy(
                        status = "rejected",
                        lastError = "Saisie illisible sur le terminal.",
                    ),
                )
                return@forEach
            }
            // Date refusée par le serveur (`invalid_date`) : renvoi sans date.
            var attempt = safeApiCall("syncFinanceOperation", TAG) {
                // The stored request is sent as it was saved, including offline=true, the entry
                // date and the offline reference.
                api.recordFinanceOperation(request).data
            }
            // Only the invalid_date code triggers a second send, this time with the date set to
            // null; the stored JSON keeps its date.
            if (attempt is ApiResult.Error && attempt.code == CodeInvalidDate) {
                attempt = safeApiCall("syncFinanceOperation", TAG) {
                    api.recordFinanceOperation(request.copy(date = null)).data
                }
            }
            // The outcome of the last attempt decides the row's new state.
            when (attempt) {
                is ApiResult.Success -> {
                    // syncedAt is what deleteSyncedBefore compares against, so a synced row is
                    // purged after KeepSyncedMs.
                    dao.update(
                        entity.copy(
                            status = "synced",
                            attempts = entity.attempts + 1,
                            lastError = null,
                            lastErrorCode = null,
                            serverUuid = attempt.data.operation.uuid,
                            serverNumber = attempt.data.operation.number,
                            syncedAt = System.currentTimeMillis(),
                        ),
                    )
                    // The log links the offline number to the server number and shows whether the
                    // server saw a replay.
                    Log.i(
                        TAG,
                        "${entity.offlineNumber} envoyée — n°=${attempt.data.operation.number} " +
                            "replay=${attempt.data.replay}",
                    )
                }
                is ApiResult.Error -> when {
                    // Réseau tombé pendant l'envoi : ce n'est pas un refus ;
                    // la file s'arrête sans marquer l'opération.
                    attempt.isNetworkFailure -> return QueueStop(SyncBlocker.Offline)
                    // The row is left unchanged, so it is sent again once the user signs in.
                    attempt.httpCode == HttpUnauthorized -> return QueueStop(SyncBlocker.NeedsLogin)
                    // The server has no open till session; the row stays pending until a session
                    // is opened.
                    attempt.code == CodeNoOpenSession -> return QueueStop(SyncBlocker.NeedsSession)
                    // Route absente : la saisie reste en attente.
                    attempt.isRouteMissing() -> return QueueStop(
                        SyncBlocker.ServerError,
                        FinancesUnavailable,
                    )
                    // Erreur serveur ou code transitoire : on s'arrête, la
                    // prochaine synchronisation réessaiera.
                    (attempt.httpCode ?: 0) >= 500 || attempt.httpCode in TransientHttpCodes -> {
                        // The attempt and error are recorded, but the status stays "pending", so
                        // the next flush sends this row again.
                        dao.update(
                            entity.copy(
                                attempts = entity.attempts + 1,
                                lastError = attempt.message,
                                lastErrorCode = attempt.code,
                            ),
                        )
                        return QueueStop(SyncBlocker.ServerError, attempt.message)
                    }
                    // Refus du serveur : rejet, en attente d'une action explicite.
                    else -> {
                        // The row is rejected and the pass goes on with the next rows; only retry
                        // or discard act on it afterwards.
                        dao.update(
                            entity.copy(
                                status = "rejected",
                                attempts = entity.attempts + 1,
                                lastError = attempt.message,
                                lastErrorCode = attempt.code,
                            ),
                        )
                        Log.w(TAG, "${entity.offlineNumber} refusée (${attempt.code}) : ${attempt.message}")
                    }
                }
            }
        }
        // Null means every pending row was processed without a blocker, even if some rows were
        // rejected.
        return null
    }

    // --- Conversions -------------------------------------------------------

    private fun decode(op: PendingFinanceOpEntity): FinanceOperationRequest? =
        runCatching {
            // Any decoding failure, whether malformed or incompatible JSON, is caught, and decode
            // returns null.
            json.decodeFromString(FinanceOperationRequest.serializer(), op.requestJson)
        }.getOrNull()

    /**
     * Internal entry points to the private mapping extensions, for code of this module outside the
     * class.
     */
    internal fun toDomain(op: PendingFinanceOpEntity): FinanceOperation = op.toDomain()

    internal fun toDomain(op: FinanceOperationDto): FinanceOperation = op.toDomain()

    /**
     * Builds the view of a local row. When the request cannot be decoded, the amount is 0.0, the
     * name is empty and the date comes from createdAt.
     */
    private fun PendingFinanceOpEntity.toDomain(): FinanceOperation {
        val request = decode(this)
        // The kind is derived only from opType: Credit gives Income, and anything else gives
        // Expense.
        val opType = OpType.of(request?.opType)
        return FinanceOperation(
            uuid = serverUuid,
            localId = clientTransactionId,
            number = serverNumber,
            offlineReference = offlineNumber,
            date = request?.date ?: isoWithOffset(Date(createdAt)),
            kind = if (opType == OpType.Credit) OperationKind.Income else OperationKind.Expense,
            opType = opType,
            status = "pending_sync",
            amount = request?.amount ?: 0.0,
            name = request?.name ?: "",
            category = request?.category,
            note = request?.note,
            accountName = accountName,
            partnerName = partnerName,
            createdBy = operatorName,
            queued = if (status == "rejected") {
                // status is always "pending_sync" for local rows. queued only tells rejected
                // rows apart; every other stored status shows as Pending.
                QueuedStatus.Rejected
            } else {
                QueuedStatus.Pending
            },
            lastError = lastError,
        )
    }

    /**
     * Maps a server operation. The kind comes from the server's kind together with opType;
     * account, partner, invoice and counterpart names are null when the nested object is absent.
     */
    private fun FinanceOperationDto.toDomain(): FinanceOperation {
        val opType = OpType.of(this.opType)
        return FinanceOperation(
            uuid = uuid,
            number = number,
            offlineReference = offlineReference,
            date = date,
            kind = OperationKind.of(kind, opType),
            opType = opType,
            status = status,
            amount = amount,
            name = name ?: "",
            category = category,
            note = note,
            accountName = account?.name,
            partnerName = partner?.name,
            partnerPhone = partner?.phone,
            invoiceReference = invoice?.reference,
            counterpartName = counterpart?.name,
            createdBy = createdBy,
        )
    }

    // Mappeurs DTO → modèles de domaine : l'écran ne dépend pas du format réseau.

    private fun FinanceContextDto.toDomain() = FinanceContext(
        permissions = FinancePermissions(
            canRecord = permissions.canRecord,
            canTransfer = permissions.canTransfer,
            canUseWallets = permissions.canUseWallets,
            canPaySupplierInvoices = permissions.canPaySupplierInvoices,
        ),
        accounts = accounts.map {
            // Account fields are copied one-to-one. The mode kept here is what record passes to
            // enqueue as the account mode.
            FinanceAccount(
                uuid = it.uuid,
                name = it.name,
                mode = it.mode,
                balance = it.balance,
                isOwner = it.isOwner,
                allowNegativeBalance = it.allowNegativeBalance,
                canRecord = it.canRecord,
            )
        },
        wallets = wallets.map { FinanceWallet(it.uuid, it.name, it.balance) },
        destinations = transferDestinations.map {
            TransferDestination(it.uuid, it.name, it.mode, it.isWallet, it.balance)
        },
        transferFavorites = transferFavorites.map {
            TransferFavorite(it.srcUuid, it.srcName, it.dstUuid, it.dstName, it.count, it.lastAmount)
        },
    )

    private fun FinanceFavoriteDto.toDomain() = FinanceFavorite(
        opType = OpType.of(opType),
        name = name,
        category = category,
        accountUuid = accountUuid,
        accountName = accountName,
        partnerUuid = partnerUuid,
        partnerName = partnerName,
        pinned = pinned,
        count = count,
    )

    /** Route absente sur le serveur : 404/405 sans code métier. */
    private fun ApiResult.Error.isRouteMissing(): Boolean =
        httpCode in RouteMissingCodes && code == null

    /** Remplace une erreur de route par un message clair pour l'opérateur. */
    private fun ApiResult.Error.routeAware(): ApiResult.Error =
        if (isRouteMissing()) ApiResult.Error(message = FinancesUnavailable, httpCode = httpCode) else this

    /** Hors ligne, normalise l'erreur réseau brute en message opérateur. */
    private fun ApiResult.Error.networkAware(offlineMessage: String): ApiResult.Error =
        if (isNetworkFailure) ApiResult.Error(offlineMessage) else this

    /** Erreur hors ligne quand aucune donnée n'est en cache. */
    private fun offlineError() =
        ApiResult.Error("Hors ligne, et ces informations n'ont encore jamais été chargées sur ce terminal.")

    /**
     * Formats the date in the JVM default time zone. With Locale.US the digits stay ASCII. Z gives
     * an offset such as "+0100", which is split into "+01" and "00" and rejoined as "+01:00".
     */
    private fun isoWithOffset(date: Date): String {
        val raw = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date)
        return "${raw.dropLast(2)}:${raw.takeLast(2)}"
    }

    /** Lecture réseau avec repli sur le cache local si le réseau tombe. */
    private suspend fun <T : Any> cachedCall(
        name: String,
        key: String,
        serializer: KSerializer<T>,
        block: suspend () -> T,
    ): ApiResult<T> {
        // Hors ligne connu : le cache sert directement.
        if (!NetworkStatus.isOnline()) {
            // When offline with nothing cached, the call to the network is still made below.
            store.get(key, serializer)?.let { return ApiResult.Success(it) }
        }
        return when (val result = safeApiCall(name, block = block)) {
            is ApiResult.Success -> {
                // Each successful read replaces the cached copy under the same key.
                store.put(key, serializer, result.data)
                result
            }
            is ApiResult.Error -> if (result.isNetworkFailure) {
                // A network failure serves the cached copy if there is one; otherwise it returns
                // the offline error.
                store.get(key, serializer)?.let { return ApiResult.Success(it) }
                offlineError()
            } else {
                // Server errors never fall back to the cache; only a missing route gets its
                // message replaced.
                result.routeAware()
            }
        }
    }

    /**
     * Server error codes, messages and limits shared by the methods above.
     */
    companion object {
        /** Solde insuffisant sans autorisation de négatif. */
        const val CodeBalanceLow = "balance_low"

        /** Date de l'opération refusée par le serveur. */
        private const val CodeInvalidDate = "invalid_date"

        /**
         * Code that makes flush stop with NeedsSession.
         */
        private const val CodeNoOpenSession = "no_open_session"

        const val CodeNoSession = "no_open_session"

        /** Message des écrans Finances quand l'API n'est pas disponible. */
        const val FinancesUnavailable =
            "Les finances ne sont pas encore disponibles sur ce serveur (mise à jour du serveur attendue)."

        /**
         * Triggers the forced re-authentication in record and the NeedsLogin stop in flush.
         */
        private const val HttpUnauthorized = 401

        /**
         * 7 × 24 × 3,600,000 ms = 604,800,000 ms, the age past which synced rows are purged.
         */
        private const val KeepSyncedMs = 7L * 24L * 3_600_000L

        /** Nombre maximal de contacts conservés hors ligne. */
        private const val MaxKnownContacts = 500

        /** Nombre de résultats servis hors ligne. */
        private const val MaxOfflineResults = 20

        /**
         * Upper bound for one online record attempt; once it is passed, the operation is queued
         * instead.
         */
        private const val OnlineTimeoutMs = 15_000L

        /**
         * Log tag for queue messages; flush also passes it to safeApiCall.
         */
        private const val TAG = "PosOffline"

        /** Codes d'une route absente ou désactivée. */
        private val RouteMissingCodes = setOf(404, 405)

        /** Codes transitoires : on réessaie plus tard plutôt que de rejeter. */
        private val TransientHttpCodes = setOf(408, 425, 429)
    }
}
