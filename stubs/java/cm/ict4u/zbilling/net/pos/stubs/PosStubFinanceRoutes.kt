// Stand-in for the POS REST server (see PosStubServer.kt): finances — context, reasons, operations
// of the session, favourites, wallet movements, transfers and supplier invoice payments.
package cm.ict4u.zbilling.net.pos.stubs

import cm.ict4u.zbilling.net.pos.data.api.FavoritePinDataDto
import cm.ict4u.zbilling.net.pos.data.api.FavoritePinRequest
import cm.ict4u.zbilling.net.pos.data.api.FinanceContextDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceFavoriteDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceFavoriteGroupsDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceFavoritesDataDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceLabelDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationDataDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationDetailDataDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationRequest
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationsDataDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceReasonsDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceTotalsDto
import cm.ict4u.zbilling.net.pos.data.api.PurchasePaymentDataDto
import cm.ict4u.zbilling.net.pos.data.api.PurchasePaymentRequest
import cm.ict4u.zbilling.net.pos.data.api.TransferDataDto
import cm.ict4u.zbilling.net.pos.data.api.TransferDestinationDto
import cm.ict4u.zbilling.net.pos.data.api.TransferFavoriteDto
import cm.ict4u.zbilling.net.pos.data.api.TransferRequest
import cm.ict4u.zbilling.net.pos.data.api.TransferResultDto
import cm.ict4u.zbilling.net.pos.data.api.WalletMovementDataDto
import cm.ict4u.zbilling.net.pos.data.api.WalletMovementRequest
import cm.ict4u.zbilling.net.pos.data.api.WalletMovementResultDto
import cm.ict4u.zbilling.net.pos.domain.model.normalizeLabel
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Companion.iso
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Companion.nowIso
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Companion.parseDate
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Op
import java.time.OffsetDateTime

/** Wallet scenario: direction on the account, then on the wallet, and the label. */
private val Scenarios = mapOf(
    "client_deposit" to Triple("credit", "credit", "Dépôt"),
    "client_refund" to Triple("debit", "debit", "Retrait"),
    "supplier_advance" to Triple("debit", "credit", "Avance"),
    "supplier_refund" to Triple("credit", "debit", "Remboursement d'avance"),
)

internal fun PosStubServer.financeRoutes() {
    route("GET", "api/pos/finances/context") {
        shop(q("shop_id"))
        val perms = user.seed.permissions
        val transfers = st.ops.filter { it.kind == "transfer_out" }
        ok(
            FinanceContextDto.serializer(),
            FinanceContextDto(
                permissions = perms,
                accounts = st.accounts.map { it.copy(balance = st.balance(it.uuid), canRecord = perms.canRecord) },
                wallets = st.wallets.map { w ->
                    w.copy(balance = st.balance(w.uuid), lastMovementAt = st.ops.lastOrNull { it.accountUuid == w.uuid }?.date)
                },
                transferDestinations = st.accounts.map { TransferDestinationDto(it.uuid, it.name, it.mode, false, st.balance(it.uuid)) },
                transferFavorites = transfers.groupBy { it.accountUuid to it.counterpartUuid!! }.map { (k, list) ->
                    TransferFavoriteDto(k.first, st.ref(k.first)!!.name, k.second, st.ref(k.second)!!.name, list.size, list.last().amount)
                }.sortedByDescending { it.count },
            ),
        )
    }
    // The user's own labels first, then the reference list, then those of the other users.
    route("GET", "api/pos/finances/reasons") {
        shop(q("shop_id"))
        val type = q("op_type") ?: throw PosStubError(422, "op_type_required", "Type d'opération manquant (op_type).")
        val used = st.ops.filter { it.opType == type && (it.kind == "income" || it.kind == "expense") }.reversed()
        val reference = st.reasons.filter { it.opType == type }
        val labels = used.filter { it.userUuid == user.uuid }.map { FinanceLabelDto(it.name, "mine") } +
            reference.map { FinanceLabelDto(it.text, "reference") } + used.map { FinanceLabelDto(it.name, "space") }
        val categories = (reference.mapNotNull { it.category } + used.mapNotNull { it.category }).distinct()
        // Keyed by the normalised label, the form in which the app looks a label up.
        val labelCategories = reference.filter { it.category != null }.associate { normalizeLabel(it.text) to it.category!! } +
            used.reversed().filter { it.category != null }.associate { normalizeLabel(it.name) to it.category!! }
        ok(FinanceReasonsDto.serializer(), FinanceReasonsDto(labels.distinctBy { it.text.lowercase() }, categories, labelCategories))
    }
    route("GET", "api/pos/finances/operations") {
        shop(q("shop_id"))
        val session = q("session_uuid")?.let { st.session(it) } ?: st.needSession(user, 404)
        val list = st.ops.filter { it.sessionUuid == session.uuid && it.kind != "sale_payment" && st.account(it.accountUuid) != null }
        fun sum(kind: (String) -> Boolean, type: String) = list.filter { kind(it.kind) && it.opType == type }.sumOf { it.amount }
        val totals = FinanceTotalsDto(
            income = sum({ it != "transfer_in" }, "credit"), expenses = sum({ it != "transfer_out" }, "debit"),
            transfersOut = sum({ it == "transfer_out" }, "debit"), transfersIn = sum({ it == "transfer_in" }, "credit"), count = list.size,
        )
        ok(FinanceOperationsDataDto.serializer(), FinanceOperationsDataDto(list.reversed().map(st::opDto), totals))
    }
    route("GET", "api/pos/finances/operations/{uuid}") {
        shop(q("shop_id"))
        val op = st.ops.firstOrNull { it.uuid == params["uuid"] && it.kind != "sale_payment" }
            ?: throw PosStubError(404, "operation_not_found", "Opération introuvable.")
        ok(FinanceOperationDetailDataDto.serializer(), FinanceOperationDetailDataDto(st.opDto(op)))
    }
    route("POST", "api/pos/finances/operations") {
        val req = body(FinanceOperationRequest.serializer())
        shop(req.shopUuid)
        st.ops.firstOrNull { it.ctid == req.clientTransactionId }
            ?.let { return@route ok(FinanceOperationDataDto.serializer(), FinanceOperationDataDto(true, st.opDto(it))) }
        if (!user.seed.permissions.canRecord) throw PosStubError(403, "forbidden", "Vous ne pouvez pas enregistrer d'opération.")
        val session = st.needSession(user)
        if (req.opType != "credit" && req.opType != "debit") throw PosStubError(422, "invalid_op_type", "Type d'opération inconnu : ${req.opType}.")
        if (req.name.isBlank()) throw PosStubError(422, "name_required", "Le libellé est obligatoire.")
        checkAmount(req.amount)
        if (st.account(req.accountUuid) == null) throw PosStubError(422, "unknown_account", "Compte inconnu.")
        if (st.contact(req.partnerUuid) == null) throw PosStubError(422, "unknown_partner", "Contact inconnu.")
        val date = req.date?.let { d ->
            parseDate(d).takeIf { it.isBefore(OffsetDateTime.now().plusDays(1)) }?.let(::iso)
                ?: throw PosStubError(422, "invalid_date", "Date dans le futur : $d.")
        } ?: nowIso()
        if (req.opType == "debit") st.checkDebit(req.accountUuid, req.amount, req.allowNegative)
        val op = st.record(
            Op(
                if (req.opType == "credit") "income" else "expense", req.opType, req.amount, req.name.trim(), req.accountUuid,
                user.uuid, session.uuid, req.clientTransactionId, req.category?.trim()?.ifEmpty { null }, req.note,
                req.partnerUuid, date = date, offlineReference = req.offlineReference,
            ),
        )
        ok(FinanceOperationDataDto.serializer(), FinanceOperationDataDto(false, st.opDto(op)), 201)
    }
    // Favourites: the operations recorded most often, pinned ones first.
    route("GET", "api/pos/finances/favorites") {
        shop(q("shop_id"))
        val fromOps = st.ops.filter { it.kind == "income" || it.kind == "expense" }
            .groupBy { favoriteKey(it.opType, it.name, it.category, it.accountUuid, it.partnerUuid) }
            .mapValues { (key, list) -> list.last().let { favorite(it.opType, it.name, it.category, it.accountUuid, it.partnerUuid, key, list.size) } }
        val pinnedOnly = st.pinnedFavorites.filterKeys { it !in fromOps }
            .mapValues { (key, r) -> favorite(r.opType, r.name, r.category, r.accountUuid, r.partnerUuid, key, 0) }
        val all = (fromOps + pinnedOnly).values.sortedWith(compareByDescending<FinanceFavoriteDto> { it.pinned }.thenByDescending { it.count })
        val groups = FinanceFavoriteGroupsDto(all.filter { it.opType == "credit" }.take(12), all.filter { it.opType == "debit" }.take(12))
        ok(FinanceFavoritesDataDto.serializer(), FinanceFavoritesDataDto(groups))
    }
    route("POST", "api/pos/finances/favorites/pin") {
        val req = body(FavoritePinRequest.serializer())
        shop(req.shopUuid)
        if (st.account(req.accountUuid) == null) throw PosStubError(422, "unknown_account", "Compte inconnu.")
        val key = favoriteKey(req.opType, req.name, req.category, req.accountUuid, req.partnerUuid)
        val pinned = st.pinnedFavorites.remove(key) == null
        if (pinned) st.pinnedFavorites[key] = req
        ok(FavoritePinDataDto.serializer(), FavoritePinDataDto(pinned))
    }
    route("POST", "api/pos/finances/wallets/{uuid}/movements") {
        val req = body(WalletMovementRequest.serializer())
        shop(req.shopUuid)
        val wallet = st.wallet(params["uuid"]) ?: throw PosStubError(404, "wallet_not_found", "Portefeuille introuvable.")
        val done = st.ops.filter { it.ctid == req.clientTransactionId }
        if (done.isNotEmpty()) {
            val (w, a) = done.partition { it.accountUuid == wallet.uuid }
            val result = WalletMovementResultDto("confirm", w.firstOrNull()?.let(st::opDto), a.firstOrNull()?.let(st::opDto))
            return@route ok(WalletMovementDataDto.serializer(), WalletMovementDataDto(true, result))
        }
        if (!user.seed.permissions.canUseWallets) throw PosStubError(403, "forbidden", "Vous ne pouvez pas utiliser les portefeuilles.")
        val session = st.needSession(user)
        val (accountType, walletType, label) = Scenarios[req.scenario]
            ?: throw PosStubError(422, "invalid_scenario", "Mouvement inconnu : ${req.scenario}.")
        checkAmount(req.amount)
        if (st.account(req.accountUuid) == null) throw PosStubError(422, "unknown_account", "Compte inconnu.")
        if (walletType == "debit" && st.balance(wallet.uuid) + 0.001 < req.amount) {
            throw PosStubError(422, "wallet_balance_low", "Solde du portefeuille insuffisant (${PosStubState.fmt(st.balance(wallet.uuid))} FCFA).")
        }
        if (accountType == "debit") st.checkDebit(req.accountUuid, req.amount, null)
        val name = "$label — ${wallet.name}"
        fun op(type: String, on: String, other: String) = st.record(
            Op("wallet", type, req.amount, name, on, user.uuid, session.uuid, req.clientTransactionId, note = req.note, partnerUuid = wallet.ownerContactUuid, counterpartUuid = other),
        )
        val w = op(walletType, wallet.uuid, req.accountUuid)
        val a = op(accountType, req.accountUuid, wallet.uuid)
        ok(WalletMovementDataDto.serializer(), WalletMovementDataDto(false, WalletMovementResultDto("confirm", st.opDto(w), st.opDto(a))), 201)
    }
    route("POST", "api/pos/finances/transfers") {
        val req = body(TransferRequest.serializer())
        shop(req.shopUuid)
        val done = st.ops.filter { it.ctid == req.clientTransactionId }
        if (done.isNotEmpty()) {
            val result = TransferResultDto("confirm", done.firstOrNull { it.kind == "transfer_out" }?.let(st::opDto), done.firstOrNull { it.kind == "transfer_in" }?.let(st::opDto))
            return@route ok(TransferDataDto.serializer(), TransferDataDto(true, result))
        }
        if (!user.seed.permissions.canTransfer) throw PosStubError(403, "forbidden", "Vous ne pouvez pas faire de transfert.")
        val session = st.needSession(user)
        val src = st.account(req.srcAccountUuid) ?: throw PosStubError(422, "unknown_account", "Compte source inconnu.")
        val dst = st.account(req.dstAccountUuid) ?: throw PosStubError(422, "unknown_account", "Compte de destination inconnu.")
        if (src.uuid == dst.uuid) throw PosStubError(422, "same_account", "Choisissez deux comptes différents.")
        checkAmount(req.amount)
        st.checkDebit(src.uuid, req.amount, null)
        fun op(kind: String, type: String, name: String, on: String, other: String) = st.record(
            Op(kind, type, req.amount, name, on, user.uuid, session.uuid, req.clientTransactionId, note = req.note, counterpartUuid = other),
        )
        val out = op("transfer_out", "debit", "Transfert vers ${dst.name}", src.uuid, dst.uuid)
        val inc = op("transfer_in", "credit", "Transfert depuis ${src.name}", dst.uuid, src.uuid)
        ok(TransferDataDto.serializer(), TransferDataDto(false, TransferResultDto("confirm", st.opDto(out), st.opDto(inc))), 201)
    }
}

/** Supplier invoice payment (POST invoices/{uuid}/payments on a purchase invoice). */
internal fun PosStubCall.payPurchase(p: PosStubState.Purchase): PosStubReply {
    val req = body(PurchasePaymentRequest.serializer())
    shop(req.shopUuid)
    val done = st.ops.filter { it.ctid == req.clientTransactionId }
    if (done.isNotEmpty()) return ok(PurchasePaymentDataDto.serializer(), PurchasePaymentDataDto(true, st.purchaseResult(p), done.map(st::opDto)))
    if (!user.seed.permissions.canPaySupplierInvoices) throw PosStubError(403, "forbidden", "Vous ne pouvez pas régler de facture fournisseur.")
    val session = st.needSession(user)
    val remaining = p.seed.total - st.paid(p.seed.uuid, p.seed.paid)
    if (remaining <= 0.5) throw PosStubError(409, "invoice_paid", "Cette facture est déjà réglée.")
    req.payments.forEach { checkAmount(it.amount) }
    val total = req.payments.sumOf { it.amount }
    if (total <= 0) throw PosStubError(422, "payment_required", "Aucun paiement.")
    if (total > remaining + 0.5) throw PosStubError(422, "overpayment", "Le montant dépasse le reste à payer (${PosStubState.fmt(remaining)} FCFA).")
    req.payments.groupBy { it.accountUuid }.forEach { (id, list) ->
        if (st.account(id) == null) throw PosStubError(422, "unknown_account", "Compte inconnu.")
        st.checkDebit(id, list.sumOf { it.amount }, req.allowNegative)
    }
    val ops = req.payments.map {
        st.record(Op("purchase_payment", "debit", it.amount, "Règlement ${p.seed.reference}", it.accountUuid, user.uuid, session.uuid, req.clientTransactionId, partnerUuid = p.seed.partnerUuid, invoiceUuid = p.seed.uuid))
    }
    return ok(PurchasePaymentDataDto.serializer(), PurchasePaymentDataDto(false, st.purchaseResult(p), ops.map(st::opDto)), 201)
}

private fun checkAmount(amount: Double) {
    if (amount <= 0) throw PosStubError(422, "invalid_amount", "Le montant doit être positif.")
}

private fun favoriteKey(opType: String, name: String, category: String?, account: String, partner: String?) =
    listOf(opType, name.trim().lowercase(), category.orEmpty(), account, partner.orEmpty()).joinToString("|")

private fun PosStubCall.favorite(opType: String, name: String, category: String?, account: String, partner: String?, key: String, count: Int) =
    FinanceFavoriteDto(
        opType, name, category, account, st.ref(account)?.name ?: "Compte", partner, st.contact(partner)?.fullname,
        pinned = key in st.pinnedFavorites, count = count,
    )
