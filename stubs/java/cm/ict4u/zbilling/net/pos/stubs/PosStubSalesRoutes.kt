// Stand-in for the POS REST server (see PosStubServer.kt): cash sessions, sales (one by one and
// the offline batch), holds, unpaid invoices and their payments, payment methods, customers and
// contacts.
package cm.ict4u.zbilling.net.pos.stubs

import cm.ict4u.zbilling.net.pos.data.api.ApiErrorDetail
import cm.ict4u.zbilling.net.pos.data.api.ContactCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.ContactDto
import cm.ict4u.zbilling.net.pos.data.api.ContactsSearchDataDto
import cm.ict4u.zbilling.net.pos.data.api.CustomerCreateDataDto
import cm.ict4u.zbilling.net.pos.data.api.CustomerCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.CustomerDto
import cm.ict4u.zbilling.net.pos.data.api.CustomersSearchDataDto
import cm.ict4u.zbilling.net.pos.data.api.HoldCreateDataDto
import cm.ict4u.zbilling.net.pos.data.api.HoldCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.HoldDetailDataDto
import cm.ict4u.zbilling.net.pos.data.api.HoldDetailDto
import cm.ict4u.zbilling.net.pos.data.api.HoldDetailItemDto
import cm.ict4u.zbilling.net.pos.data.api.HoldItemDto
import cm.ict4u.zbilling.net.pos.data.api.HoldResumeDataDto
import cm.ict4u.zbilling.net.pos.data.api.HoldUpdateRequest
import cm.ict4u.zbilling.net.pos.data.api.HoldsListDataDto
import cm.ict4u.zbilling.net.pos.data.api.InvoicePaymentDataDto
import cm.ict4u.zbilling.net.pos.data.api.InvoicePaymentRequest
import cm.ict4u.zbilling.net.pos.data.api.PaymentMethodDto
import cm.ict4u.zbilling.net.pos.data.api.PaymentMethodsDataDto
import cm.ict4u.zbilling.net.pos.data.api.SaleBatchDataDto
import cm.ict4u.zbilling.net.pos.data.api.SaleBatchRequest
import cm.ict4u.zbilling.net.pos.data.api.SaleBatchResultDto
import cm.ict4u.zbilling.net.pos.data.api.SaleDataDto
import cm.ict4u.zbilling.net.pos.data.api.SaleDetailDataDto
import cm.ict4u.zbilling.net.pos.data.api.SaleItemDto
import cm.ict4u.zbilling.net.pos.data.api.SaleListItemDto
import cm.ict4u.zbilling.net.pos.data.api.SalePaymentDto
import cm.ict4u.zbilling.net.pos.data.api.SaleRequest
import cm.ict4u.zbilling.net.pos.data.api.SalesListDataDto
import cm.ict4u.zbilling.net.pos.data.api.SessionCheckDataDto
import cm.ict4u.zbilling.net.pos.data.api.SessionCloseDataDto
import cm.ict4u.zbilling.net.pos.data.api.SessionCloseRequest
import cm.ict4u.zbilling.net.pos.data.api.SessionOpenDataDto
import cm.ict4u.zbilling.net.pos.data.api.SessionOpenRequest
import cm.ict4u.zbilling.net.pos.data.api.SessionReportDataDto
import cm.ict4u.zbilling.net.pos.data.api.UnpaidInvoicesDataDto
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Companion.newUuid
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Companion.iso
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Companion.nowIso
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Companion.parseDate
import cm.ict4u.zbilling.net.pos.stubs.PosStubState.Op
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant

private const val InvoicePage = 20

internal fun PosStubServer.salesRoutes() {
    route("GET", "api/pos/sessions/check") {
        shop(q("shop_id"))
        val s = st.openSession(user)
        ok(SessionCheckDataDto.serializer(), SessionCheckDataDto(s != null, s?.uuid))
    }
    route("GET", "api/pos/sessions/status") {
        shop(q("shop_id"))
        ok(SessionReportDataDto.serializer(), st.report(st.needSession(user, 404)))
    }
    route("POST", "api/pos/sessions/open") {
        val req = body(SessionOpenRequest.serializer())
        shop(req.shopUuid)
        if (st.openSession(user) != null) throw PosStubError(409, "session_already_open", "Une session de caisse est déjà ouverte.")
        for (a in req.accounts) {
            if (st.account(a.accountUuid) == null) throw PosStubError(422, "unknown_account", "Compte inconnu : ${a.accountUuid}.")
            if (a.openingAmount < 0) throw PosStubError(422, "invalid_amount", "Montant d'ouverture invalide.")
        }
        val start = req.date?.let { iso(parseDate(it)) } ?: nowIso()
        val s = PosStubState.Session(newUuid(), st.next("SES-"), user.uuid, req.accounts.associate { it.accountUuid to it.openingAmount }, req.note, start)
        st.sessions += s
        ok(SessionOpenDataDto.serializer(), SessionOpenDataDto(s.uuid), 201)
    }
    route("POST", "api/pos/sessions/close") {
        val req = body(SessionCloseRequest.serializer())
        shop(req.shopUuid)
        val s = st.session(req.sessionUuid)
        if (s.end != null) throw PosStubError(409, "session_closed", "Cette session est déjà clôturée.")
        s.end = nowIso()
        ok(SessionCloseDataDto.serializer(), SessionCloseDataDto(s.uuid))
    }
    route("GET", "api/pos/sessions/z-report") {
        shop(q("shop_id"))
        ok(SessionReportDataDto.serializer(), st.report(st.session(q("session_uuid"))))
    }

    // The offline queue: each sale on its own, refusals reported per sale.
    route("POST", "api/pos/sales/batch") {
        val req = body(SaleBatchRequest.serializer())
        shop(req.shopUuid)
        val results = req.sales.map { raw ->
            val ctid = (raw["client_transaction_id"] as? JsonPrimitive)?.content.orEmpty()
            try {
                val (sale, replay) = createSale(PosStubJson.decodeFromJsonElement(SaleRequest.serializer(), raw))
                SaleBatchResultDto(ctid, success = true, replay = replay, sale = st.saleResult(sale))
            } catch (e: PosStubError) {
                SaleBatchResultDto(ctid, success = false, status = e.status, error = ApiErrorDetail(e.code, e.message.orEmpty()))
            } catch (e: IllegalArgumentException) {
                SaleBatchResultDto(ctid, success = false, status = 422, error = ApiErrorDetail("invalid_body", "Vente illisible."))
            }
        }
        ok(SaleBatchDataDto.serializer(), SaleBatchDataDto(results))
    }
    route("GET", "api/pos/sales") {
        shop(q("shop_id"))
        val list = st.sales.sortedByDescending { parseDate(it.date) }.map { s ->
            val r = st.saleResult(s)
            SaleListItemDto(s.uuid, s.reference, r.status, r.total, r.paid, s.date, r.customerName, s.lines.size, s.offlineReference)
        }
        ok(SalesListDataDto.serializer(), SalesListDataDto(list))
    }
    route("GET", "api/pos/sales/{uuid}") {
        shop(q("shop_id"))
        val sale = st.sales.firstOrNull { it.uuid == params["uuid"] } ?: throw PosStubError(404, "sale_not_found", "Vente introuvable.")
        ok(SaleDetailDataDto.serializer(), SaleDetailDataDto(st.saleDetail(sale)))
    }
    route("POST", "api/pos/sales") {
        val (sale, replay) = createSale(body(SaleRequest.serializer()))
        ok(SaleDataDto.serializer(), SaleDataDto(replay, st.saleResult(sale)), if (replay) 200 else 201)
    }

    route("GET", "api/pos/holds") {
        shop(q("shop_id"))
        val list = st.holds.filter { it.status == "open" }.sortedByDescending { parseDate(it.date) }.map { h ->
            HoldItemDto(h.uuid, h.label, h.reference, h.lines.size, st.totals(h.lines, st.contact(h.customerUuid), null, null).total, h.date)
        }
        ok(HoldsListDataDto.serializer(), HoldsListDataDto(list))
    }
    route("POST", "api/pos/holds") {
        val req = body(HoldCreateRequest.serializer())
        shop(req.shopUuid)
        val hold = st.holds.firstOrNull { req.clientTransactionId != null && it.ctid == req.clientTransactionId }
        if (hold != null) return@route ok(HoldCreateDataDto.serializer(), HoldCreateDataDto(hold.uuid, hold.reference))
        val (lines, customer) = holdContent(req.items, req.customerUuid)
        val h = PosStubState.Hold(newUuid(), st.next("ATT-"), req.label?.trim()?.ifEmpty { null }, customer, lines, nowIso(), user.uuid, req.clientTransactionId)
        st.holds += h
        ok(HoldCreateDataDto.serializer(), HoldCreateDataDto(h.uuid, h.reference), 201)
    }
    route("GET", "api/pos/holds/{uuid}") {
        shop(q("shop_id"))
        ok(HoldDetailDataDto.serializer(), HoldDetailDataDto(holdDetail(openHold(params["uuid"]))))
    }
    route("PUT", "api/pos/holds/{uuid}") {
        val req = body(HoldUpdateRequest.serializer())
        shop(req.shopUuid)
        val h = openHold(params["uuid"])
        val (lines, customer) = holdContent(req.items, req.customerUuid)
        h.lines = lines
        h.customerUuid = customer
        h.label = req.label?.trim()?.ifEmpty { null }
        ok(HoldDetailDataDto.serializer(), HoldDetailDataDto(holdDetail(h)))
    }
    route("GET", "api/pos/holds/{uuid}/resume") {
        shop(q("shop_id"))
        val h = openHold(params["uuid"])
        val items = h.lines.map { SaleItemDto(it.itemUuid, it.qty, it.productUuid, it.unitPrice) }
        ok(HoldResumeDataDto.serializer(), HoldResumeDataDto(items, h.customerUuid, h.label))
    }
    route("DELETE", "api/pos/holds/{uuid}") {
        shop(q("shop_id"))
        openHold(params["uuid"]).status = "cancelled"
        done()
    }

    // Sale invoices with something left to pay (purchase invoices with mode=buy), 20 a page.
    route("GET", "api/pos/invoices/unpaid") {
        shop(q("shop_id"))
        val text = q("q")?.lowercase()
        val customer = q("customer_uuid")
        val all = if (q("mode") == "buy") st.purchases.map { st.purchaseResult(it) }
        else st.sales.filter { it.customerUuid != null }.map { st.saleResult(it) }
        val found = all.filter { (it.remaining ?: 0.0) > 0.5 }
            .filter { customer == null || (it.customerUuid ?: it.partnerUuid) == customer }
            .filter { inv -> text == null || listOfNotNull(inv.reference, inv.customerName, inv.partnerName, inv.name).any { text in it.lowercase() } }
            .sortedBy { parseDate(it.date!!) }
        val page = (q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val rows = found.drop((page - 1) * InvoicePage).take(InvoicePage)
        ok(UnpaidInvoicesDataDto.serializer(), UnpaidInvoicesDataDto(rows, page, found.size > page * InvoicePage))
    }
    route("GET", "api/pos/payment-methods") {
        val customer = q("customer_uuid")
        val methods = st.accounts.map { PaymentMethodDto(it.uuid, it.name, it.mode, st.balance(it.uuid)) } +
            st.wallets.filter { customer != null && it.ownerContactUuid == customer }
                .map { PaymentMethodDto(it.uuid, it.name, "wallet", st.balance(it.uuid)) }
        ok(PaymentMethodsDataDto.serializer(), PaymentMethodsDataDto(methods))
    }
    // One path for both kinds: the invoice found tells a sale payment from a supplier payment.
    route("POST", "api/pos/invoices/{uuid}/payments") {
        val sale = st.sales.firstOrNull { it.uuid == params["uuid"] }
        if (sale != null) return@route paySale(sale)
        payPurchase(st.purchases.firstOrNull { it.seed.uuid == params["uuid"] } ?: throw PosStubError(404, "invoice_not_found", "Facture introuvable."))
    }

    route("GET", "api/pos/customers") {
        val found = search(q("q").orEmpty(), "customer").map { CustomerDto(it.uuid, it.fullname, it.phone, it.taxMode) }
        ok(CustomersSearchDataDto.serializer(), CustomersSearchDataDto(found))
    }
    route("GET", "api/pos/contacts") {
        ok(ContactsSearchDataDto.serializer(), ContactsSearchDataDto(search(q("q").orEmpty(), q("role"))))
    }
    route("POST", "api/pos/customers") {
        val req = body(CustomerCreateRequest.serializer())
        val c = newContact(listOfNotNull(req.name, req.firstname).joinToString(" "), req.phone, "customer")
        ok(CustomerCreateDataDto.serializer(), CustomerCreateDataDto(c.uuid, c.fullname), 201)
    }
    route("POST", "api/pos/contacts") {
        val req = body(ContactCreateRequest.serializer())
        if (req.role !in setOf("customer", "supplier")) throw PosStubError(422, "invalid_role", "Rôle inconnu : ${req.role}.")
        val c = newContact("${req.name} ${req.firstname}", req.phone, req.role)
        ok(CustomerCreateDataDto.serializer(), CustomerCreateDataDto(c.uuid, c.fullname), 201)
    }
}

/**
 * Records a sale once per client transaction id: lines priced, totals computed, payments (change
 * given back from the last ones), the remainder left as an unpaid invoice of the customer.
 */
private fun PosStubCall.createSale(req: SaleRequest): Pair<PosStubState.Sale, Boolean> {
    shop(req.shopUuid)
    st.sales.firstOrNull { it.ctid == req.clientTransactionId }?.let { return it to true }
    val session = st.needSession(user)
    if (req.items.isEmpty()) throw PosStubError(422, "empty_sale", "La vente ne contient aucun article.")
    val lines = req.items.map { st.line(it) }
    val customer = req.customerUuid?.let { st.contact(it) ?: throw PosStubError(422, "unknown_customer", "Client inconnu.") }
    val totals = st.totals(lines, customer, req.vatRate, req.trRate)
    val date = req.date?.let { iso(parseDate(it)) } ?: nowIso()
    // Change is given back in cash only, taken off the last cash payments.
    var change = checkPayments(req.payments, customer?.uuid).sumOf { it.amount } - totals.toPay
    val kept = req.payments.reversed().map { p ->
        val back = if (st.account(p.accountUuid)?.mode == "cash") change.coerceIn(0.0, p.amount) else 0.0
        change -= back
        p.copy(amount = p.amount - back)
    }.reversed().filter { it.amount > 0 }
    if (change > 0.5) throw PosStubError(422, "overpayment", "Le montant payé dépasse le total ; seules les espèces rendent la monnaie.")
    val remaining = totals.toPay - kept.sumOf { it.amount }
    if (remaining > 0.5 && customer == null) throw PosStubError(422, "customer_required", "Une vente à crédit demande un client.")
    val given = req.reference?.trim()?.ifEmpty { null }
    if (given != null && st.sales.any { it.reference == given }) throw PosStubError(422, "reference_taken", "La référence $given existe déjà.")
    val reference = given
        ?: generateSequence { st.next("FAC-${date.take(4)}-") }.first { r -> st.sales.none { it.reference == r } }
    val sale = PosStubState.Sale(
        newUuid(), reference, date, customer?.uuid, user.uuid, session.uuid, lines, totals,
        req.dueDate ?: if (remaining > 0.5) st.dueDate(date) else null, req.offlineReference, req.clientTransactionId,
    )
    st.sales += sale
    for (p in kept) {
        val type = if (st.wallet(p.accountUuid) != null) "debit" else "credit"
        st.record(Op("sale_payment", type, p.amount, "Vente $reference", p.accountUuid, user.uuid, session.uuid, req.clientTransactionId, partnerUuid = customer?.uuid, invoiceUuid = sale.uuid, date = date))
    }
    st.holds.firstOrNull { it.uuid == req.holdUuid && it.status == "open" }?.status = "converted"
    for (l in lines) st.products.firstOrNull { it.uuid == l.itemUuid }?.let { p ->
        if (p.controlQty) p.stock -= l.qty
        p.updatedAt = Instant.now()
    }
    return sale to false
}

/** Payments go to a shop account or to the wallet of the sale's customer, within its balance. */
private fun PosStubCall.checkPayments(list: List<SalePaymentDto>, customerUuid: String?): List<SalePaymentDto> {
    for (p in list) {
        if (p.amount <= 0) throw PosStubError(422, "invalid_amount", "Montant de paiement invalide.")
        val wallet = st.wallet(p.accountUuid)
        if (st.account(p.accountUuid) == null && (wallet == null || wallet.ownerContactUuid != customerUuid)) {
            throw PosStubError(422, "unknown_account", "Compte de paiement inconnu : ${p.accountUuid}.")
        }
    }
    list.groupBy { it.accountUuid }.filterKeys { st.wallet(it) != null }.forEach { (id, ps) ->
        if (st.balance(id) + 0.001 < ps.sumOf { it.amount }) {
            throw PosStubError(422, "wallet_balance_low", "Solde du portefeuille insuffisant (${PosStubState.fmt(st.balance(id))} FCFA).")
        }
    }
    return list
}

private fun PosStubCall.paySale(sale: PosStubState.Sale): PosStubReply {
    val req = body(InvoicePaymentRequest.serializer())
    shop(req.shopUuid)
    if (st.ops.any { it.ctid == req.clientTransactionId }) {
        return ok(InvoicePaymentDataDto.serializer(), InvoicePaymentDataDto(true, st.saleDetail(sale)))
    }
    val session = st.needSession(user)
    val remaining = st.remaining(sale)
    if (remaining <= 0.5) throw PosStubError(409, "invoice_paid", "Cette facture est déjà réglée.")
    val total = checkPayments(req.payments, sale.customerUuid).sumOf { it.amount }
    if (total <= 0) throw PosStubError(422, "payment_required", "Aucun paiement.")
    if (total > remaining + 0.5) {
        throw PosStubError(422, "overpayment", "Le montant dépasse le reste à payer (${PosStubState.fmt(remaining)} FCFA).")
    }
    for (p in req.payments) {
        val type = if (st.wallet(p.accountUuid) != null) "debit" else "credit"
        st.record(Op("debt_payment", type, p.amount, "Règlement ${sale.reference}", p.accountUuid, user.uuid, session.uuid, req.clientTransactionId, partnerUuid = sale.customerUuid, invoiceUuid = sale.uuid))
    }
    return ok(InvoicePaymentDataDto.serializer(), InvoicePaymentDataDto(false, st.saleDetail(sale)), 201)
}

private fun PosStubCall.openHold(uuid: String?): PosStubState.Hold {
    val h = st.holds.firstOrNull { it.uuid == uuid } ?: throw PosStubError(404, "hold_not_found", "Facture en attente introuvable.")
    if (h.status != "open") throw PosStubError(409, "hold_closed", "Cette facture en attente a déjà été encaissée ou supprimée.")
    return h
}

private fun PosStubCall.holdContent(items: List<SaleItemDto>, customerUuid: String?): Pair<List<PosStubState.Line>, String?> {
    if (items.isEmpty()) throw PosStubError(422, "empty_hold", "La facture en attente ne contient aucun article.")
    if (customerUuid != null && st.contact(customerUuid) == null) throw PosStubError(422, "unknown_customer", "Client inconnu.")
    return items.map { st.line(it) } to customerUuid
}

private fun PosStubCall.holdDetail(h: PosStubState.Hold): HoldDetailDto {
    val customer = st.contact(h.customerUuid)
    val t = st.totals(h.lines, customer, null, null)
    return HoldDetailDto(
        uuid = h.uuid, reference = h.reference, label = h.label, date = h.date,
        validUntil = parseDate(h.date).toLocalDate().plusDays(st.company.quoteValidityDays.toLong()).toString(),
        customerUuid = customer?.uuid, customerName = customer?.fullname, customerTaxMode = customer?.taxMode ?: "normal",
        subtotal = t.subtotal, taxTotal = t.tax, total = t.total, toPay = t.toPay,
        items = h.lines.map { HoldDetailItemDto(it.itemUuid, it.name, it.qty, it.unitPrice, it.total) },
    )
}

private fun PosStubCall.search(text: String, role: String?): List<ContactDto> = st.contacts.filter { c ->
    (role == null || role in c.roles) &&
        (c.fullname.contains(text.trim(), ignoreCase = true) || c.phone?.contains(text.trim()) == true)
}.take(20)

private fun PosStubCall.newContact(name: String, phone: String?, role: String): ContactDto {
    if (name.isBlank()) throw PosStubError(422, "name_required", "Le nom est obligatoire.")
    return ContactDto(newUuid(), name.trim().replace(Regex("\\s+"), " "), phone?.trim()?.ifEmpty { null }, listOf(role))
        .also { st.contacts += it }
}
