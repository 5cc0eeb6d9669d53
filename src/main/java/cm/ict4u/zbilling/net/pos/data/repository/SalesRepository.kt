/*
 * Sits between the point-of-sale screens and the remote API: it turns DTOs into domain models and
 * falls back to device storage when the network is down. Reads of payment methods, the user
 * profile, holds and session reports write each successful response to the OfflineStore, under a
 * key built from the shop or user id. That copy is returned when offline or after a transport
 * failure. Writes (session opening, holds, sales) try the server first and are kept on the device
 * only on a network failure, through OfflineStore, LocalHoldsRepository or OfflineSalesRepository;
 * server refusals are passed back unchanged. The accountModes map is filled by listPaymentMethods
 * and read by localSession and the report mappers, so ensureAccountModes runs before session
 * reports are mapped.
 */
package cm.ict4u.zbilling.net.pos.data.repository

import android.util.Log
import cm.ict4u.zbilling.net.pos.data.api.AccountBalanceDto
import cm.ict4u.zbilling.net.pos.data.api.HoldCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.HoldUpdateRequest
import cm.ict4u.zbilling.net.pos.data.api.HoldsListDataDto
import cm.ict4u.zbilling.net.pos.data.api.InvoicePaymentRequest
import cm.ict4u.zbilling.net.pos.data.api.MeDataDto
import cm.ict4u.zbilling.net.pos.data.api.PaymentBreakdownDto
import cm.ict4u.zbilling.net.pos.data.api.PaymentMethodsDataDto
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.api.SaleDetailDto
import cm.ict4u.zbilling.net.pos.data.api.SaleItemDto
import cm.ict4u.zbilling.net.pos.data.api.SalePaymentDto
import cm.ict4u.zbilling.net.pos.data.api.SaleRequest
import cm.ict4u.zbilling.net.pos.data.api.SessionCloseRequest
import cm.ict4u.zbilling.net.pos.data.api.SessionOpenAccountDto
import cm.ict4u.zbilling.net.pos.data.api.SessionOpenRequest
import cm.ict4u.zbilling.net.pos.data.api.SessionReportDataDto
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.offline.OfflineStore
import cm.ict4u.zbilling.net.pos.data.offline.PendingSessionOpening
import cm.ict4u.zbilling.net.pos.domain.model.AccountBalance
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.CompanySettings
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.HeldLine
import cm.ict4u.zbilling.net.pos.domain.model.HeldSale
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleDetail
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleRef
import cm.ict4u.zbilling.net.pos.domain.model.LocalHoldRef
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSaleDetail
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSaleLine
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSalePayment
import cm.ict4u.zbilling.net.pos.domain.model.PaymentBreakdown
import cm.ict4u.zbilling.net.pos.domain.model.PaymentEntry
import cm.ict4u.zbilling.net.pos.domain.model.PaymentMethod
import cm.ict4u.zbilling.net.pos.domain.model.SaleContext
import cm.ict4u.zbilling.net.pos.domain.model.SaleDetail
import cm.ict4u.zbilling.net.pos.domain.model.SaleLine
import cm.ict4u.zbilling.net.pos.domain.model.SalePayment
import cm.ict4u.zbilling.net.pos.domain.model.SaleResult
import cm.ict4u.zbilling.net.pos.domain.model.SaleSummary
import cm.ict4u.zbilling.net.pos.domain.model.SaleTotals
import cm.ict4u.zbilling.net.pos.domain.model.SessionReport
import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoice
import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoicesPage
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Ventes au comptoir POS : session de caisse, factures en attente, paiements et impayés. */
class SalesRepository(
    private val api: PosApiService,
    private val store: OfflineStore,
    private val auth: AuthRepository,
    private val offlineSales: OfflineSalesRepository,
    private val localHolds: LocalHoldsRepository,
) {
    /**
     * GET mis en cache : en ligne → frais (et mis à jour) ; sans réseau → dernière
     * réponse conservée. Une erreur métier (401…) n'est jamais masquée.
     */
    private suspend fun <T> cachedCall(
        operation: String,
        key: String,
        serializer: KSerializer<T>,
        block: suspend () -> T,
    ): ApiResult<T> {
        // When offline, a stored copy answers without any call. With no copy, the call is still
        // attempted, so its own network error reaches the caller.
        if (!NetworkStatus.isOnline()) {
            store.get(key, serializer)?.let { return ApiResult.Success(it) }
        }
        val fresh = safeApiCall(operation, block = block)
        return when {
            fresh is ApiResult.Success -> {
                // Each success overwrites the stored copy, so the fallbacks read the last
                // successful response for this key.
                store.put(key, serializer, fresh.data)
                fresh
            }
            // Only transport failures fall back to the stored copy. Business errors such as 401 or
            // 404 are returned as they are, even when a copy exists.
            fresh is ApiResult.Error && fresh.isNetworkFailure ->
                store.get(key, serializer)?.let { ApiResult.Success(it) } ?: fresh
            else -> fresh
        }
    }

    /** Modes des comptes de paiement, complétés au fil des listes. */
    private var accountModes: Map<String, String> = emptyMap()

    /** Identifiant de l'utilisateur connecté (ou "" si inconnu) : clef du cache. */
    private val userKey: String
        get() = auth.currentUserUuid().orEmpty()

    /** Comptes de paiement, dans l'ordre d'usage renvoyé par le serveur ou triés par mode. */
    suspend fun listPaymentMethods(customerUuid: String? = null): ApiResult<List<PaymentMethod>> {
        // The key depends only on the user, not on the customer. The customer-specific branch
        // reads this entry but never writes it.
        val key = "payment_methods|$userKey"
        fun cached() = store.get(key, PaymentMethodsDataDto.serializer())?.let { ApiResult.Success(it) }
        // Without a customer, the shared cached path is used. With one, the same offline and
        // fallback rules are repeated inline, but the fresh list is not stored, so a
        // customer-specific answer never replaces the shared one.
        val result = if (customerUuid == null) {
            cachedCall("listPaymentMethods", key, PaymentMethodsDataDto.serializer()) {
                api.listPaymentMethods(null).data
            }
        } else {
            (if (NetworkStatus.isOnline()) null else cached())
                ?: safeApiCall("listPaymentMethods") { api.listPaymentMethods(customerUuid).data }
                    .let { fresh -> if (fresh is ApiResult.Error && fresh.isNetworkFailure) cached() ?: fresh else fresh }
        }
        return when (result) {
            is ApiResult.Success -> {
                val data = result.data
                // Ordre « usage » du serveur conservé tel quel ; sinon tri par mode.
                val methods = if (data.order == "usage") {
                    data.paymentMethods
                } else {
                    data.paymentMethods.sortedBy { modeRank(it.mode) }
                }
                // Modes are merged, never cleared: a later list adds or overrides uuids, and
                // accounts missing from it keep their earlier mode. Lists served from the cache
                // fill the map too, so offline mapping still finds modes.
                accountModes = accountModes + methods.associate { it.uuid to it.mode }
                ApiResult.Success(methods.map { PaymentMethod(it.uuid, it.name, it.mode, it.balance) })
            }
            is ApiResult.Error -> result
        }
    }

    /** Rang d'affichage d'un mode de paiement : espèces d'abord, autres modes en dernier. */
    private fun modeRank(mode: String) = when (mode) {
        "cash" -> 0
        "mobile" -> 1
        "bank" -> 2
        "wallet" -> 3
        else -> 4 // autres modes : en dernière place
    }

    /** S'assure que les modes des comptes de paiement sont connus. */
    private suspend fun ensureAccountModes() {
        // Calls listPaymentMethods only while the map is empty, and only for its side effect on
        // accountModes; the result is ignored. If the listing fails, the map stays empty and the
        // next call tries again.
        if (accountModes.isEmpty()) listPaymentMethods()
    }

    /** TVA, TR, délais de paiement et de validité des devis, droit de confirmer les factures. */
    suspend fun saleContext(): ApiResult<SaleContext> {
        // The "me|user" entry written here is the one saveSaleOffline reads for company rates when
        // it queues a sale. In this class, only this call stores it.
        val result = cachedCall("saleContext", "me|$userKey", MeDataDto.serializer()) { api.me().data }
        return when (result) {
            is ApiResult.Success -> {
                val me = result.data
                // When company settings are missing, every rate and delay defaults to zero.
                ApiResult.Success(
                    SaleContext(
                        CompanySettings(
                            vatRate = me.company?.vatRate ?: 0.0,
                            trRate = me.company?.trRate ?: 0.0,
                            paymentTermDays = me.company?.paymentTermDays ?: 0,
                            quoteValidityDays = me.company?.quoteValidityDays ?: 0,
                        ),
                        canConfirmInvoices = me.user.canConfirmInvoices,
                    )
                )
            }
            is ApiResult.Error -> result
        }
    }

    /**
     * Not cached, unlike sessionStatus, so it gives no answer from the store when the server
     * cannot be reached.
     */
    suspend fun hasOpenSession(shopUuid: String): ApiResult<Boolean> =
        safeApiCall("checkSession") { api.checkSession(shopUuid).data.hasOpenSession }

    /** Ouverture : en ligne si possible, sinon mise en file locale. */
    suspend fun openSession(shopUuid: String, openingAmounts: Map<String, Double>, note: String?): ApiResult<Boolean> {
        // The Boolean tells whether the opening was kept on the device: false after a server
        // opening, true after a local one.
        if (NetworkStatus.isOnline()) {
            val online = safeApiCall("openSession") {
                api.openSession(
                    SessionOpenRequest(
                        shopUuid = shopUuid,
                        accounts = openingAmounts.map { SessionOpenAccountDto(it.key, it.value) },
                        note = note,
                    )
                )
                // Success(false) marks an opening accepted by the server.
                false
            }
            // Un vrai refus du serveur est renvoyé tel quel.
            if (online !is ApiResult.Error || !online.isNetworkFailure) return online
        }
        // Reached when offline or after a transport failure; a server refusal has already returned
        // above. The pending opening is keyed by shop and user. Its createdAt later becomes the
        // start date of the provisional session built by localSession.
        store.savePendingOpening(
            PendingSessionOpening(shopUuid, userKey, openingAmounts, note, System.currentTimeMillis()),
        )
        Log.i("PosOffline", "Session de caisse ouverte hors ligne")
        // The server has not seen this opening yet. sessionStatus reports a local session until a
        // server answer clears the pending entry.
        return ApiResult.Success(true)
    }

    /**
     * Session reports are cached per shop and per user, the same pair that keys pending openings.
     */
    private fun sessionKey(shopUuid: String) = "session|$shopUuid|$userKey"

    /**
     * Resolution order: push a pending opening, ask the server, then use the cached report, then a
     * provisional session built from the pending opening. If none of these gives an answer, it
     * returns a 404 error with the no_open_session code.
     */
    suspend fun sessionStatus(shopUuid: String): ApiResult<SessionReport> {
        // Une ouverture de session en attente est d'abord remontée au serveur.
        if (NetworkStatus.isOnline() && store.pendingOpening(shopUuid, userKey) != null) {
            // Sync runs before the status request so the server can learn of a session opened
            // offline. Its outcome is not checked; the server is queried right after either way.
            offlineSales.sync(shopUuid)
        }
        if (NetworkStatus.isOnline()) {
            val online = safeApiCall("sessionStatus") { api.sessionStatus(shopUuid).data }
            // A server answer stores the report and drops the pending opening, so the provisional
            // local session stops being used.
            if (online is ApiResult.Success) {
                store.put(sessionKey(shopUuid), SessionReportDataDto.serializer(), online.data)
                store.clearPendingOpening(shopUuid, userKey)
                ensureAccountModes()
                return ApiResult.Success(online.data.toDomain())
            }
            // Business errors return without looking at the cache. A 404 also deletes the cached
            // report, so a later offline call will not show a closed session as open.
            if (online is ApiResult.Error && !online.isNetworkFailure) {
                if (online.httpCode == HTTP_NOT_FOUND) {
                    // Plus de session ouverte sur le serveur : le cache est effacé.
                    store.remove(sessionKey(shopUuid))
                }
                return online
            }
        }
        // Reached offline or after a transport failure.
        ensureAccountModes()
        store.get(sessionKey(shopUuid), SessionReportDataDto.serializer())
            ?.let { return ApiResult.Success(it.toDomain()) }
        // With no cached report, a pending opening yields a provisional session. With neither, the
        // caller gets a 404 shaped like a server one, plus the no_open_session code.
        val opening = store.pendingOpening(shopUuid, userKey)
            ?: return ApiResult.Error(
                message = "Aucune session de caisse ouverte.",
                httpCode = HTTP_NOT_FOUND,
                code = CODE_NO_OPEN_SESSION,
            )
        return ApiResult.Success(localSession(opening))
    }

    /** Session locale provisoire tant que l'ouverture n'a pas été remontée. */
    private suspend fun localSession(opening: PendingSessionOpening): SessionReport {
        // This listing also fills accountModes before the balances below read it. If it fails,
        // every name falls back to "Compte".
        val names = (listPaymentMethods() as? ApiResult.Success)?.data
            ?.associate { it.uuid to it.name } ?: emptyMap()
        // ISO 8601 avec offset.
        val startDate = isoWithOffset(Date(opening.createdAt))
        // Everything except the balances is empty or zero, and sessionUuid is LocalSessionUuid,
        // which marks the report as provisional.
        return SessionReport(
            sessionUuid = LocalSessionUuid,
            sessionReference = null,
            status = "open",
            shopName = "",
            cashierName = null,
            startDate = startDate,
            endDate = null,
            salesCount = 0,
            totalSales = 0.0,
            paymentBreakdown = emptyList(),
            balances = opening.amounts.map {
                // One balance per opening amount, with no sales or withdrawals yet.
                AccountBalance(
                    accountUuid = it.key,
                    accountName = names[it.key] ?: "Compte",
                    openingAmount = it.value,
                    sales = 0.0,
                    withdrawals = 0.0,
                    mode = accountModes[it.key],
                )
            },
        )
    }

    /**
     * The cached report is removed only inside the success path, after the server call returns; a
     * failed close keeps it.
     */
    suspend fun closeSession(shopUuid: String, sessionUuid: String): ApiResult<String> =
        safeApiCall("closeSession") {
            val closed = api.closeSession(SessionCloseRequest(shopUuid, sessionUuid)).data.sessionUuid
            store.remove(sessionKey(shopUuid))
            closed
        }

    /**
     * Not cached and not queued offline. Modes are loaded before mapping so the breakdown and
     * balances can fall back on learned modes.
     */
    suspend fun zReport(shopUuid: String, sessionUuid: String): ApiResult<SessionReport> =
        safeApiCall("zReport") {
            val report = api.zReport(shopUuid, sessionUuid).data
            ensureAccountModes()
            report.toDomain()
        }

    /** Factures en attente de la boutique, locales en tête de liste. */
    suspend fun listHolds(shopUuid: String): ApiResult<List<HeldSale>> {
        // Server holds are cached per shop only, not per user.
        val response = cachedCall("listHolds", "holds|$shopUuid", HoldsListDataDto.serializer()) {
            api.listHolds(shopUuid).data
        }
        val local = localHolds.unsent(shopUuid)
        // Unsent local holds that already have a server copy list that copy's uuid. The server
        // entries with those uuids are dropped below, so each hold is shown once.
        val mirrored = local.mapNotNull { it.serverUuid }.toSet()
        val localHeld = local.map(localHolds::toHeldSale)
        // When the server call fails and no cached list exists, the local holds alone are returned
        // as a success. The error surfaces only when there are no local holds either.
        return when (response) {
            is ApiResult.Error -> if (localHeld.isNotEmpty()) ApiResult.Success(localHeld) else response
            is ApiResult.Success -> ApiResult.Success(
                localHeld + response.data.holds
                    .filterNot { it.uuid in mirrored } // déjà représentée par sa contrepartie locale
                    .map {
                        HeldSale(
                            uuid = it.uuid,
                            label = it.label,
                            reference = it.reference,
                            itemCount = it.itemCount,
                            total = it.total,
                            date = it.date,
                        )
                    },
            )
        }
    }

    /** Met la facture en attente : en ligne si possible, sinon conservée sur l'appareil. */
    suspend fun hold(
        shopUuid: String,
        cart: List<CartItem>,
        customer: Customer?,
        label: String?,
        totals: SaleTotals,
    ): ApiResult<HoldResult> {
        // Online creation returns the server reference with offline = false. A server refusal is
        // returned as is. Only offline or a transport failure leads to local storage, with a null
        // reference.
        if (NetworkStatus.isOnline()) {
            val online = safeApiCall("createHold") {
                api.createHold(
                    HoldCreateRequest(
                        shopUuid = shopUuid,
                        items = cart.map { SaleItemDto(it.product.uuid, it.quantity.toDouble()) },
                        customerUuid = customer?.uuid,
                        label = label,
                    ),
                ).data.reference
            }
            when {
                online is ApiResult.Success -> return ApiResult.Success(HoldResult(online.data, offline = false))
                online is ApiResult.Error && !online.isNetworkFailure -> return online
            }
        }
        // replacing = null creates a new local hold rather than replacing one.
        localHolds.save(shopUuid, cart, customer, label, totals, replacing = null)
        return ApiResult.Success(HoldResult(null, offline = true))
    }

    /** Met à jour la facture en attente [held]. */
    suspend fun updateHold(
        shopUuid: String,
        held: HeldSaleRef,
        cart: List<CartItem>,
        customer: Customer?,
        label: String?,
        totals: SaleTotals,
    ): ApiResult<HoldResult> {
        // A local hold is never sent to the server from here, even when online. It is saved again
        // locally with replacing = held.
        if (!LocalHoldRef.isLocal(held.uuid) && NetworkStatus.isOnline()) {
            val online = safeApiCall("updateHold") {
                api.updateHold(
                    held.uuid,
                    HoldUpdateRequest(
                        shopUuid = shopUuid,
                        items = cart.map { SaleItemDto(it.product.uuid, it.quantity.toDouble()) },
                        customerUuid = customer?.uuid,
                        label = label,
                    ),
                ).data.hold.reference
            }
            when {
                online is ApiResult.Success -> return ApiResult.Success(HoldResult(online.data, offline = false))
                online is ApiResult.Error && !online.isNetworkFailure -> return online
            }
        }
        // Hors ligne, ou facture jamais partie : la nouvelle version remplace l'ancienne.
        val local = localHolds.save(shopUuid, cart, customer, label, totals, replacing = held)
        // offline stays true even when the local entry carries a server reference.
        return ApiResult.Success(HoldResult(local.serverReference, offline = true))
    }

    /** Détail d'une facture en attente (composition du panier à reprendre). */
    suspend fun holdDetail(shopUuid: String, holdUuid: String): ApiResult<HeldSaleDetail> {
        // Local holds are read only from the device. A missing one gives a 404 error.
        if (LocalHoldRef.isLocal(holdUuid)) {
            return localHolds.find(holdUuid)
                ?.let { ApiResult.Success(localHolds.detail(it)) }
                ?: ApiResult.Error("Cette facture en attente n'est plus sur le terminal.", HTTP_NOT_FOUND)
        }
        // A customer is built only when the hold has a customer uuid; the name falls back to
        // "Client" and the third field is left null.
        val online = safeApiCall("holdDetail") {
            val hold = api.holdDetail(holdUuid, shopUuid).data.hold
            HeldSaleDetail(
                ref = HeldSaleRef(hold.uuid, hold.reference, hold.label, hold.validUntil),
                date = hold.date,
                customer = hold.customerUuid?.let {
                    Customer(it, hold.customerName ?: "Client", null, hold.customerTaxMode)
                },
                subtotal = hold.subtotal,
                taxTotal = hold.taxTotal,
                total = hold.total,
                toPay = hold.toPay,
                lines = hold.items.map {
                    HeldLine(it.pricelistItemUuid, it.name, it.qty, it.unitPrice, it.lineTotal)
                },
            )
        }
        // Hold details are not cached, so a transport failure is replaced by a message saying the
        // hold can be resumed once the network is back. Every other result passes through.
        return if (online is ApiResult.Error && online.isNetworkFailure) {
            ApiResult.Error(
                "Hors ligne : cette facture en attente est sur le serveur. " +
                    "Elle se reprend au retour du réseau.",
            )
        } else {
            online
        }
    }

    /**
     * A local hold with no server copy is only deleted on the device. Otherwise, the server copy
     * is cancelled and any local entry is removed. That copy is the local entry's serverUuid, or
     * holdUuid itself when there is no local entry or it has no server copy.
     */
    suspend fun cancelHold(shopUuid: String, holdUuid: String): ApiResult<Unit> {
        val local = localHolds.find(holdUuid)
        if (LocalHoldRef.isLocal(holdUuid) && local?.serverUuid == null) {
            localHolds.delete(holdUuid)
            return ApiResult.Success(Unit)
        }
        val serverUuid = local?.serverUuid ?: holdUuid
        val online = safeApiCall("cancelHold") {
            api.cancelHold(serverUuid, shopUuid)
            Unit
        }
        // Le miroir local est purgé, même si le serveur ne connaît plus la facture (404).
        return when {
            online is ApiResult.Success -> {
                if (local != null) localHolds.delete(holdUuid)
                ApiResult.Success(Unit)
            }
            // A 404 counts as success only when a local entry exists, so the stale mirror is still
            // removed. A 404 without one is returned as the error.
            local != null && online is ApiResult.Error && online.httpCode == HTTP_NOT_FOUND -> {
                localHolds.delete(holdUuid)
                ApiResult.Success(Unit)
            }
            // Offline, nothing is deleted, not even the local mirror, so the hold stays listed
            // until the server can be reached.
            online is ApiResult.Error && online.isNetworkFailure -> ApiResult.Error(
                "Hors ligne : cette facture en attente est aussi sur le serveur. " +
                    "Supprimez-la au retour du réseau.",
            )
            else -> online
        }
    }

    /** En ligne si possible, sinon la vente est mise en file et facturée au retour du réseau. */
    suspend fun createSale(
        shopUuid: String,
        clientTransactionId: String,
        cart: List<CartItem>,
        payments: List<PaymentEntry>,
        customerUuid: String?,
        totals: SaleTotals,
        customerName: String?,
        cashierName: String?,
        date: String? = null,
        reference: String? = null,
        credit: Boolean = false,
        dueDate: String? = null,
        /** Facture en attente reprise pour cet encaissement. */
        holdUuid: String? = null,
    ): ApiResult<SaleResult> {
        // Facture en attente locale : sa contrepartie serveur éventuelle accompagne la vente.
        val localHoldId = holdUuid?.takeIf(LocalHoldRef::isLocal)
        // For a local hold, the uuid of its server copy is sent, which may be null. A server hold
        // uuid, or null, passes through unchanged.
        val onlineHoldRef = if (localHoldId != null) localHolds.serverHoldUuid(localHoldId) else holdUuid
        // This one request, with its clientTransactionId, is used for the first post, the 401
        // retry and the offline queue; the response's replay flag is logged in postSaleOnline.
        // credit.takeIf sends true, or null instead of false.
        val request = SaleRequest(
            shopUuid = shopUuid,
            clientTransactionId = clientTransactionId,
            items = cart.map { SaleItemDto(it.product.uuid, it.quantity.toDouble()) },
            payments = payments.map { SalePaymentDto(it.accountUuid, it.amount) },
            customerUuid = customerUuid,
            date = date,
            reference = reference,
            credit = credit.takeIf { it },
            dueDate = dueDate,
            holdUuid = onlineHoldRef,
        )

        // The result of ensureOnlineAuth is ignored here. The 401 path below uses the forced
        // variant and retries only when it returns true.
        if (NetworkStatus.isOnline()) {
            // Renouvelle l'authentification en ligne si nécessaire.
            if (auth.needsOnlineAuth) auth.ensureOnlineAuth()
            val online = postSale(request)
            // Session expirée (401) : renouvelle l'authentification et rejoue une fois.
            val recovered = if (
                online is ApiResult.Error &&
                online.httpCode == HTTP_UNAUTHORIZED &&
                auth.ensureOnlineAuth(true)
            ) postSale(request) else online
            // Un refus du serveur est renvoyé tel quel ; la mise en file hors ligne est
            // réservée aux échecs de transport.
            if (
                recovered is ApiResult.Error &&
                (recovered.isNetworkFailure || !NetworkStatus.isOnline())
            ) {
                // A timeout, a transport error, or the network dropping during the call queues the
                // sale. A server refusal while the network is up goes back to the caller.
                return saveSaleOffline(
                    request, cart, payments, totals, customerName, cashierName,
                    date, dueDate, localHoldId,
                )
            }
            // Facture en attente reprise : encaissée, l'entrée du miroir local est purgée.
            if (recovered is ApiResult.Success && localHoldId != null) localHolds.delete(localHoldId)
            // A local hold consumed by a successful sale is deleted. A server hold is handled by
            // the server through holdUuid in the request.
            return recovered
        }
        // Offline from the start: no server call is made.
        return saveSaleOffline(
            request, cart, payments, totals, customerName, cashierName,
            date, dueDate, localHoldId,
        )
    }

    /**
     * Garde-fou : une vente en ligne n'attend pas au-delà de [ONLINE_SALE_TIMEOUT_MS] ;
     * au-delà, on remonte la même erreur réseau que celle d'un appel raté ordinaire.
     */
    private suspend fun postSale(request: SaleRequest): ApiResult<SaleResult> = withTimeoutOrNull(
        ONLINE_SALE_TIMEOUT_MS,
    ) { postSaleOnline(request) } ?: run {
        // A timeout is reported to NetworkStatus and turned into a plain error. createSale queues
        // the sale after it only if that error counts as a network failure or isOnline then
        // returns false.
        NetworkStatus.reportUnreachable()
        Log.w("PosApi", "createSale — pas de réponse en 15 s")
        ApiResult.Error("Erreur réseau. Vérifiez votre connexion et réessayez.")
    }

    private suspend fun postSaleOnline(request: SaleRequest): ApiResult<SaleResult> =
        safeApiCall("createSale") {
            val data = api.createSale(request).data
            val sale = data.sale
            Log.i("PosApi", "createSale OK — réf=${sale.reference} replay=${data.replay}")
            // toPay falls back to the total when the server omits it.
            SaleResult(
                reference = sale.reference,
                total = sale.total,
                paid = sale.paid,
                toPay = sale.toPay ?: sale.total,
                status = sale.status,
                dueDate = sale.dueDate,
                customerName = sale.customerName,
            )
        }

    /** Vente mise en file sur l'appareil, facturée au retour du réseau. */
    private suspend fun saveSaleOffline(
        request: SaleRequest,
        cart: List<CartItem>,
        payments: List<PaymentEntry>,
        totals: SaleTotals,
        customerName: String?,
        cashierName: String?,
        date: String?,
        dueDate: String?,
        /** Facture en attente reprise hors ligne : son entrée miroir est remplacée par la vente. */
        localHoldId: String?,
    ): ApiResult<SaleResult> {
        // paid is the raw sum of the entered amounts and is stored as such.
        val paid = payments.sumOf { it.amount }
        // Taux de la société mis en cache, joints à la vente mise en file.
        val me = store.get("me|$userKey", MeDataDto.serializer())
        // Each queued item also carries the product uuid and the cart price. The date is fixed now
        // when none was given, so a sale sent later keeps its checkout time.
        val requestForQueue = request.copy(
            items = cart.map { SaleItemDto(it.product.uuid, it.quantity.toDouble(), it.product.productUuid, it.product.price) },
            date = date ?: isoWithOffset(Date()),
            vatRate = me?.company?.vatRate,
            trRate = me?.company?.trRate,
        )
        // taxTotal is derived as total TTC minus subtotal; for example, subtotal 1000 and TTC
        // 1192.5 give 192.5.
        val sale = offlineSales.enqueue(
            request = requestForQueue,
            cashierName = cashierName,
            detail = OfflineSaleDetail(
                lines = cart.map { OfflineSaleLine(it.product.name, it.quantity.toDouble(), it.product.price, it.lineTotal) },
                payments = payments.map { OfflineSalePayment(it.accountName, it.mode, it.amount) },
                customerName = customerName,
                taxTotal = (totals.totalTtc - totals.subtotal).toDouble(),
                dueDate = dueDate,
            ),
            total = totals.totalTtc.toDouble(),
            toPay = totals.toPay.toDouble(),
            paid = paid,
        )
        // La facture en attente est « encaissée » hors ligne : on ne la recrée pas au retour.
        if (localHoldId != null) localHolds.delete(localHoldId)
        val status = when {
            // Half a unit of tolerance: with toPay 1000, paid 999.6 gives "paid" (999.6 + 0.5 =
            // 1000.1 ≥ 1000), while 999.4 gives "partial".
            paid + 0.5 >= sale.toPay -> "paid"
            paid > 0 -> "partial"
            else -> "unpaid"
        }
        // The reference is the queue's offline number, not a server reference, and offline = true
        // tells the caller so.
        return ApiResult.Success(
            SaleResult(
                reference = sale.offlineNumber,
                total = sale.total,
                paid = sale.paid,
                toPay = sale.toPay,
                status = status,
                dueDate = dueDate,
                customerName = customerName,
                offline = true,
            ),
        )
    }

    /**
     * Not cached; offline it returns the error from safeApiCall.
     */
    suspend fun listSales(shopUuid: String): ApiResult<List<SaleSummary>> {
        val result = safeApiCall("listSales") {
            api.listSales(shopUuid).data.sales.map {
                SaleSummary(
                    uuid = it.uuid,
                    reference = it.reference,
                    status = it.status,
                    total = it.total,
                    paid = it.paid,
                    date = it.date,
                    customerName = it.customerName,
                    itemCount = it.itemCount,
                    offlineReference = it.offlineReference,
                )
            }
        }
        // Historique absent du serveur (404/405 générique) : message clair plutôt qu'une erreur brute.
        if (result is ApiResult.Error && result.httpCode in setOf(HTTP_NOT_FOUND, 405) &&
            result.message.startsWith("Une erreur est survenue")
        ) {
            // Only a 404 or 405 whose message begins with the generic "Une erreur est survenue"
            // text is rewritten. Specific server messages pass through with their code.
            return ApiResult.Error(
                "L'historique des ventes n'est pas encore disponible sur ce serveur.",
                result.httpCode,
            )
        }
        return result
    }

    suspend fun saleDetail(shopUuid: String, saleUuid: String): ApiResult<SaleDetail> =
        safeApiCall("saleDetail") { api.saleDetail(saleUuid, shopUuid).data.sale.toDomain() }

    /**
     * Factures impayées de la boutique, par pages, filtrables par recherche et,
     * en option, par mode de paiement.
     */
    suspend fun unpaidInvoices(
        shopUuid: String,
        query: String?,
        page: Int,
        mode: String? = null,
    ): ApiResult<UnpaidInvoicesPage> =
        safeApiCall("unpaidInvoices") {
            // A blank or null query is sent as null, so no search filter applies. The fourth
            // argument is always null in this call.
            val data = api.unpaidInvoices(
                shopUuid,
                query?.takeIf { it.isNotBlank() },
                null,
                page,
                mode,
            ).data
            // Partner fields take precedence over customer fields. remaining falls back to amount
            // due minus paid; for example, total 5000, paid 2000 and no toPay or remaining give
            // 3000.
            UnpaidInvoicesPage(
                invoices = data.invoices.map {
                    UnpaidInvoice(
                        uuid = it.uuid,
                        reference = it.reference,
                        status = it.status,
                        toPay = it.toPay ?: it.total,
                        paid = it.paid,
                        // Décompte local si le serveur ne le fournit pas.
                        remaining = it.remaining ?: ((it.toPay ?: it.total) - it.paid),
                        date = it.date,
                        dueDate = it.dueDate,
                        overdue = it.overdue,
                        customerUuid = it.partnerUuid ?: it.customerUuid,
                        customerName = it.partnerName ?: it.customerName,
                        subject = it.name,
                    )
                },
                hasMore = data.hasMore,
            )
        }

    /** Encaisse une facture impayée. */
    suspend fun payInvoice(
        shopUuid: String,
        invoiceUuid: String,
        clientTransactionId: String,
        payments: List<PaymentEntry>,
    ): ApiResult<SaleDetail> = safeApiCall("payInvoice") {
        // Not queued offline, unlike createSale: a network failure comes back as an error. The
        // clientTransactionId goes with the request, and the replay flag is logged.
        val data = api.payInvoice(
            invoiceUuid,
            InvoicePaymentRequest(
                shopUuid = shopUuid,
                clientTransactionId = clientTransactionId,
                payments = payments.map { SalePaymentDto(it.accountUuid, it.amount) },
            ),
        ).data
        val sale = data.sale
        Log.i("PosApi", "payInvoice OK — réf=${sale.reference} replay=${data.replay}")
        sale.toDomain()
    }

    companion object {
        /** Identifiant de la session locale provisoire (ouverture hors ligne). */
        const val LocalSessionUuid = "local"

        /**
         * Lets callers recognise the local "no open session" error by code as well as by HTTP
         * status.
         */
        private const val CODE_NO_OPEN_SESSION = "no_open_session"

        /** Code HTTP « non trouvé ». */
        private const val HTTP_NOT_FOUND = 404

        /** Code HTTP « non authentifié ». */
        private const val HTTP_UNAUTHORIZED = 401

        /** Délai maximal d'attente d'une vente en ligne, en millisecondes. */
        private const val ONLINE_SALE_TIMEOUT_MS = 15_000L
    }

    /**
     * Maps lines and payments one to one; used by saleDetail and payInvoice.
     */
    private fun SaleDetailDto.toDomain() = SaleDetail(
        uuid = uuid,
        reference = reference,
        status = status,
        total = total,
        paid = paid,
        date = date,
        customerName = customerName,
        taxTotal = taxTotal,
        cashierName = cashierName,
        lines = items.map { SaleLine(it.name, it.qty, it.unitPrice, it.lineTotal) },
        payments = payments.map { SalePayment(it.accountName, it.mode, it.amount) },
        // « À payer » tel que renvoyé par le serveur, à défaut le total.
        toPay = toPay ?: total,
        dueDate = dueDate,
        offlineReference = offlineReference,
    )

    /**
     * Breakdown and balance entries go through the mappers below, which read accountModes, so
     * callers load the modes first.
     */
    private fun SessionReportDataDto.toDomain() = SessionReport(
        sessionUuid = sessionUuid,
        sessionReference = sessionReference,
        status = status,
        shopName = shopName,
        cashierName = cashierName,
        startDate = startDate,
        endDate = endDate,
        salesCount = salesCount,
        totalSales = totalSales,
        paymentBreakdown = paymentBreakdown.map { it.toDomain() },
        balances = balances.map { it.toDomain() },
        creditCount = creditCount,
        creditTotal = creditTotal,
        debtCollectedCount = debtCollectedCount,
        debtCollectedTotal = debtCollectedTotal,
    )

    // Mode : tel que renvoyé par le serveur ; à défaut, celui appris sur les listes
    // de comptes de paiement.
    private fun PaymentBreakdownDto.toDomain() = PaymentBreakdown(
        accountUuid = accountUuid,
        accountName = accountName,
        total = total,
        count = count,
        mode = mode ?: accountModes[accountUuid],
    )

    private fun AccountBalanceDto.toDomain() = AccountBalance(
        accountUuid = accountUuid,
        accountName = accountName,
        openingAmount = openingAmount,
        sales = sales,
        withdrawals = withdrawals,
        // Mode : tel que renvoyé par le serveur ; à défaut, celui appris dans les
        // listes de comptes de paiement.
        mode = mode ?: accountModes[accountUuid],
        otherIn = otherIn,
        otherOut = otherOut,
    )

    /** Date au format ISO 8601 avec offset. */
    private fun isoWithOffset(date: Date): String {
        // Locale.US keeps Western digits whatever the device locale, and the zone comes from the
        // default time zone. For example, an offset of +0530 ends as +05:30.
        val raw = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date)
        // SimpleDateFormat produit "+0100", l'ISO exige "+01:00".
        return raw.dropLast(2) + ":" + raw.takeLast(2)
    }
}
