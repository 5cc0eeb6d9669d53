// Stand-in for the POS REST server (see PosStubServer.kt): its in-memory data, seeded from
// stubs/seed.json, and the figures computed from them (totals, balances, session reports).
package cm.ict4u.zbilling.net.pos.stubs

import cm.ict4u.zbilling.net.pos.data.api.AccountBalanceDto
import cm.ict4u.zbilling.net.pos.data.api.CategoryDto
import cm.ict4u.zbilling.net.pos.data.api.CompanyDto
import cm.ict4u.zbilling.net.pos.data.api.ContactDto
import cm.ict4u.zbilling.net.pos.data.api.FavoritePinRequest
import cm.ict4u.zbilling.net.pos.data.api.FinanceAccountDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceAccountRefDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceInvoiceRefDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceOperationDto
import cm.ict4u.zbilling.net.pos.data.api.FinancePartnerRefDto
import cm.ict4u.zbilling.net.pos.data.api.FinancePermissionsDto
import cm.ict4u.zbilling.net.pos.data.api.FinanceWalletDto
import cm.ict4u.zbilling.net.pos.data.api.PaymentBreakdownDto
import cm.ict4u.zbilling.net.pos.data.api.SaleDetailDto
import cm.ict4u.zbilling.net.pos.data.api.SaleDetailItemDto
import cm.ict4u.zbilling.net.pos.data.api.SaleDetailPaymentDto
import cm.ict4u.zbilling.net.pos.data.api.SaleItemDto
import cm.ict4u.zbilling.net.pos.data.api.SaleResultDto
import cm.ict4u.zbilling.net.pos.data.api.SessionReportDataDto
import cm.ict4u.zbilling.net.pos.data.api.ShopDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToLong

/** The seed file's shape; reuses the app's DTOs where they fit. */
@Serializable
class PosStubSeed(
    val shop: Shop,
    val company: CompanyDto,
    val users: List<User>,
    val categories: List<CategoryDto>,
    val products: List<Product>,
    val accounts: List<FinanceAccountDto>,
    val contacts: List<ContactDto>,
    val wallets: List<FinanceWalletDto>,
    @SerialName("sale_invoices") val saleInvoices: List<SaleInvoice>,
    @SerialName("purchase_invoices") val purchaseInvoices: List<PurchaseInvoice>,
    val reasons: List<Reason>,
) {
    @Serializable
    class Shop(val code: String, val uuid: String, val name: String, val address: String? = null, @SerialName("project_name") val projectName: String? = null)

    @Serializable
    class User(
        val uuid: String, val fullname: String, val role: String? = null, val pin: String,
        @SerialName("can_confirm_invoices") val canConfirmInvoices: Boolean = false,
        val permissions: FinancePermissionsDto = FinancePermissionsDto(),
    )

    @Serializable
    class Product(
        val uuid: String, @SerialName("product_uuid") val productUuid: String, val name: String, val ref: String?,
        val barcode: String?, val price: Double, @SerialName("control_qty") val controlQty: Boolean, val stock: Double,
        @SerialName("category_uuids") val categoryUuids: List<String>,
    )

    @Serializable
    class SaleInvoice(
        val uuid: String, val reference: String, val date: String, @SerialName("customer_uuid") val customerUuid: String,
        @SerialName("cashier_uuid") val cashierUuid: String, val items: List<SaleItemDto>, val paid: Double,
    )

    @Serializable
    class PurchaseInvoice(
        val uuid: String, val reference: String, val name: String, val date: String,
        @SerialName("partner_uuid") val partnerUuid: String, val total: Double, val paid: Double,
    )

    @Serializable
    class Reason(@SerialName("op_type") val opType: String, val text: String, val category: String? = null)
}

class PosStubState(seed: PosStubSeed) {
    class User(val seed: PosStubSeed.User) {
        val uuid get() = seed.uuid
        val fullname get() = seed.fullname
    }

    class Product(
        val uuid: String, val productUuid: String, var name: String, var ref: String?, var barcode: String?,
        var price: Double, var buyPrice: Double?, var controlQty: Boolean, var stock: Double, var categoryUuids: List<String>,
        var updatedAt: Instant = Instant.now(), var deletedAt: Instant? = null,
        var image: ByteArray? = null, var imageType: String = "image/jpeg", var imageVersion: Int = 0,
    )

    class Line(val itemUuid: String, val productUuid: String, val name: String, val qty: Double, val unitPrice: Double) {
        val total get() = qty * unitPrice
    }

    class Totals(val subtotal: Double, val tax: Double, val total: Double, val toPay: Double)

    class Sale(
        val uuid: String, val reference: String, val date: String, val customerUuid: String?, val cashierUuid: String,
        val sessionUuid: String?, val lines: List<Line>, val totals: Totals, val dueDate: String?,
        val offlineReference: String? = null, val ctid: String? = null, val initialPaid: Double = 0.0,
    )

    class Purchase(val seed: PosStubSeed.PurchaseInvoice)

    class Hold(
        val uuid: String, val reference: String, var label: String?, var customerUuid: String?, var lines: List<Line>,
        val date: String, val userUuid: String, val ctid: String?, var status: String = "open",
    )

    class Session(
        val uuid: String, val reference: String, val userUuid: String, val opening: Map<String, Double>,
        val note: String?, val start: String, var end: String? = null,
    )

    /**
     * Every movement of money. kind: sale_payment, debt_payment, purchase_payment, income, expense,
     * transfer_out, transfer_in, wallet; opType credit/debit on [accountUuid] (an account or a wallet).
     */
    data class Op(
        val kind: String, val opType: String, val amount: Double, val name: String, val accountUuid: String,
        val userUuid: String, val sessionUuid: String?, val ctid: String?,
        val category: String? = null, val note: String? = null, val partnerUuid: String? = null,
        val invoiceUuid: String? = null, val counterpartUuid: String? = null, val date: String = nowIso(),
        val offlineReference: String? = null, val uuid: String = newUuid(), var number: String = "",
    )

    val shop = seed.shop
    val company = seed.company
    val users = seed.users.map(::User)
    val accounts = seed.accounts
    val wallets = seed.wallets
    val reasons = seed.reasons
    val categories = seed.categories.toMutableList()
    val contacts = seed.contacts.toMutableList()
    val products = seed.products.map {
        Product(it.uuid, it.productUuid, it.name, it.ref, it.barcode, it.price, null, it.controlQty, it.stock, it.categoryUuids)
    }.toMutableList()
    val purchases = seed.purchaseInvoices.map(::Purchase)
    val sales = mutableListOf<Sale>()
    val holds = mutableListOf<Hold>()
    val sessions = mutableListOf<Session>()
    val ops = mutableListOf<Op>()
    val tokens = mutableMapOf<String, String>()
    val pinnedFavorites = mutableMapOf<String, FavoritePinRequest>()
    private val counters = mutableMapOf<String, Int>()

    init {
        for (inv in seed.saleInvoices) {
            val lines = inv.items.map { line(it) }
            sales += Sale(
                inv.uuid, inv.reference, inv.date, inv.customerUuid, inv.cashierUuid, null, lines,
                totals(lines, contact(inv.customerUuid), null, null), dueDate(inv.date), initialPaid = inv.paid,
            )
        }
    }

    fun next(prefix: String): String {
        val n = (counters[prefix] ?: 0) + 1
        counters[prefix] = n
        return prefix + n.toString().padStart(4, '0')
    }

    fun product(uuid: String?) = products.firstOrNull { it.uuid == uuid && it.deletedAt == null }
    fun contact(uuid: String?) = contacts.firstOrNull { it.uuid == uuid }
    fun account(uuid: String?) = accounts.firstOrNull { it.uuid == uuid }
    fun wallet(uuid: String?) = wallets.firstOrNull { it.uuid == uuid }
    fun user(uuid: String?) = users.firstOrNull { it.uuid == uuid }
    fun openSession(user: User) = sessions.firstOrNull { it.userUuid == user.uuid && it.end == null }
    fun needSession(user: User, status: Int = 422) =
        openSession(user) ?: throw PosStubError(status, "no_open_session", "Aucune session de caisse ouverte.")
    fun session(uuid: String?) = sessions.firstOrNull { it.uuid == uuid } ?: throw PosStubError(404, "session_not_found", "Session de caisse introuvable.")

    /** A sale or hold line from the app's item: the unit price sent (offline sales) or the catalogue's. */
    fun line(item: SaleItemDto): Line {
        val p = products.firstOrNull { it.uuid == item.pricelistItemUuid }
            ?: throw PosStubError(422, "unknown_item", "Article inconnu : ${item.pricelistItemUuid}.")
        if (item.qty <= 0) throw PosStubError(422, "invalid_qty", "Quantité invalide pour « ${p.name} ».")
        return Line(p.uuid, p.productUuid, p.name, item.qty, item.unitPrice ?: p.price)
    }

    /** Same rule as the app's computeSaleTotals: VAT on the subtotal, retention for "retain" customers. */
    fun totals(lines: List<Line>, customer: ContactDto?, vatRate: Double?, trRate: Double?): Totals {
        val subtotal = lines.sumOf { it.total }
        val vat = (subtotal * (vatRate ?: company.vatRate) / 100).roundToLong().toDouble()
        val ir = (subtotal * (trRate ?: company.trRate) / 100).roundToLong().toDouble()
        val total = subtotal.roundToLong() + vat
        return Totals(subtotal, vat, total, if (customer?.taxMode == "retain") subtotal.roundToLong() - ir else total)
    }

    fun dueDate(date: String): String =
        parseDate(date).toLocalDate().plusDays(company.paymentTermDays.toLong()).toString()

    fun paid(invoiceUuid: String, initial: Double) = initial + ops.filter { it.invoiceUuid == invoiceUuid }.sumOf { it.amount }
    fun paid(sale: Sale) = paid(sale.uuid, sale.initialPaid)
    fun remaining(sale: Sale) = sale.totals.toPay - paid(sale)
    fun status(toPay: Double, paid: Double) = when {
        paid + 0.5 >= toPay -> "paid"
        paid > 0 -> "partial"
        else -> "unpaid"
    }

    /** Seed balance plus every credit, less every debit, recorded on the account or wallet. */
    fun balance(uuid: String): Double =
        (account(uuid)?.balance ?: wallet(uuid)?.balance ?: 0.0) +
            ops.filter { it.accountUuid == uuid }.sumOf { if (it.opType == "credit") it.amount else -it.amount }

    /** Refuses a debit that would take an account below zero, unless it or the request allows it. */
    fun checkDebit(uuid: String, amount: Double, allowNegative: Boolean?) {
        val acc = account(uuid) ?: return
        if (!acc.allowNegativeBalance && allowNegative != true && balance(uuid) - amount < -0.001) {
            throw PosStubError(422, "balance_low", "Solde insuffisant sur « ${acc.name} » (${fmt(balance(uuid))} FCFA).")
        }
    }

    fun record(op: Op): Op {
        if (op.kind != "sale_payment") op.number = next("OP-")
        ops += op
        return op
    }

    fun ref(uuid: String?): FinanceAccountRefDto? = uuid?.let { id ->
        account(id)?.let { FinanceAccountRefDto(it.uuid, it.name, it.mode) }
            ?: wallet(id)?.let { FinanceAccountRefDto(it.uuid, it.name, "wallet") }
    }

    fun opDto(op: Op) = FinanceOperationDto(
        uuid = op.uuid, number = op.number, offlineReference = op.offlineReference, date = op.date,
        kind = if (op.kind.endsWith("_payment")) "invoice_payment" else op.kind, opType = op.opType, amount = op.amount,
        name = op.name, category = op.category, note = op.note, account = ref(op.accountUuid),
        partner = contact(op.partnerUuid)?.let { FinancePartnerRefDto(it.uuid, it.fullname, it.phone) },
        invoice = op.invoiceUuid?.let { id ->
            sales.firstOrNull { it.uuid == id }?.let { FinanceInvoiceRefDto(it.uuid, it.reference, "sale") }
                ?: purchases.firstOrNull { it.seed.uuid == id }?.let { FinanceInvoiceRefDto(id, it.seed.reference, "buy") }
        },
        counterpart = ref(op.counterpartUuid), createdBy = user(op.userUuid)?.fullname, sessionUuid = op.sessionUuid,
    )

    fun saleResult(s: Sale) = SaleResultDto(
        uuid = s.uuid, reference = s.reference, status = status(s.totals.toPay, paid(s)), total = s.totals.total,
        toPay = s.totals.toPay, paid = paid(s), date = s.date, customerName = contact(s.customerUuid)?.fullname,
        remaining = remaining(s).coerceAtLeast(0.0), dueDate = s.dueDate, overdue = overdue(s.dueDate, remaining(s)),
        customerUuid = s.customerUuid,
    )

    fun purchaseResult(p: Purchase): SaleResultDto {
        val paid = paid(p.seed.uuid, p.seed.paid)
        val due = dueDate(p.seed.date)
        return SaleResultDto(
            uuid = p.seed.uuid, reference = p.seed.reference, status = status(p.seed.total, paid), total = p.seed.total,
            toPay = p.seed.total, paid = paid, date = p.seed.date, customerName = null,
            remaining = (p.seed.total - paid).coerceAtLeast(0.0), dueDate = due, overdue = overdue(due, p.seed.total - paid),
            partnerUuid = p.seed.partnerUuid, partnerName = contact(p.seed.partnerUuid)?.fullname, name = p.seed.name,
        )
    }

    fun saleDetail(s: Sale) = SaleDetailDto(
        uuid = s.uuid, reference = s.reference, status = status(s.totals.toPay, paid(s)), total = s.totals.total,
        paid = paid(s), date = s.date, customerName = contact(s.customerUuid)?.fullname, taxTotal = s.totals.tax,
        cashierName = user(s.cashierUuid)?.fullname, toPay = s.totals.toPay, dueDate = s.dueDate,
        offlineReference = s.offlineReference,
        items = s.lines.map { SaleDetailItemDto(it.name, it.qty, it.unitPrice, it.total) },
        payments = ops.filter { it.invoiceUuid == s.uuid }.map {
            val acc = ref(it.accountUuid)
            SaleDetailPaymentDto(acc?.name ?: "Compte", acc?.mode, it.amount)
        },
    )

    /** X / Z report: every figure from the sales and operations recorded in the session. */
    fun report(s: Session): SessionReportDataDto {
        val inSession = ops.filter { it.sessionUuid == s.uuid }
        val received = inSession.filter { it.kind == "sale_payment" || it.kind == "debt_payment" }
        val sessionSales = sales.filter { it.sessionUuid == s.uuid }
        val credits = sessionSales.map { sale ->
            sale.totals.toPay - inSession.filter { it.invoiceUuid == sale.uuid && it.kind == "sale_payment" }.sumOf { it.amount }
        }.filter { it > 0.5 }
        val debts = inSession.filter { it.kind == "debt_payment" }
        return SessionReportDataDto(
            sessionUuid = s.uuid, sessionReference = s.reference, status = if (s.end == null) "open" else "closed",
            creditCount = credits.size, creditTotal = credits.sum(),
            debtCollectedCount = debts.map { it.ctid }.distinct().size, debtCollectedTotal = debts.sumOf { it.amount },
            shopName = shop.name, cashierName = user(s.userUuid)?.fullname, startDate = s.start, endDate = s.end,
            salesCount = sessionSales.size, totalSales = inSession.filter { it.kind == "sale_payment" }.sumOf { it.amount },
            paymentBreakdown = received.groupBy { it.accountUuid }.map { (uuid, list) ->
                val acc = ref(uuid)
                PaymentBreakdownDto(uuid, acc?.name ?: "Compte", list.sumOf { it.amount }, list.size, acc?.mode)
            },
            balances = accounts.map { acc ->
                val mine = inSession.filter { it.accountUuid == acc.uuid }
                val (payments, others) = mine.partition { it in received }
                AccountBalanceDto(
                    accountUuid = acc.uuid, accountName = acc.name, openingAmount = s.opening[acc.uuid] ?: 0.0,
                    sales = payments.sumOf { if (it.opType == "credit") it.amount else -it.amount },
                    withdrawals = others.filter { it.kind == "expense" }.sumOf { it.amount }, mode = acc.mode,
                    otherIn = others.filter { it.opType == "credit" }.sumOf { it.amount },
                    otherOut = others.filter { it.opType == "debit" && it.kind != "expense" }.sumOf { it.amount },
                )
            },
        )
    }

    fun shopDto() = ShopDto(shop.uuid, shop.name, shop.address, shop.projectName)

    companion object {
        fun load(file: File) = PosStubState(PosStubJson.decodeFromString(PosStubSeed.serializer(), file.readText()))

        fun newUuid() = UUID.randomUUID().toString()
        private val IsoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")

        /** Date-time as the app writes and reads it: seconds and a `±HH:MM` offset. */
        fun iso(t: OffsetDateTime): String = t.format(IsoFormat)
        fun nowIso() = iso(OffsetDateTime.now())
        fun fmt(amount: Double) = "%,.0f".format(amount).replace(',', ' ')

        /** A date the app sent: ISO date-time with offset, or a plain day. */
        fun parseDate(value: String): OffsetDateTime = runCatching { OffsetDateTime.parse(value) }
            .recoverCatching { LocalDate.parse(value).atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime() }
            .getOrElse { throw PosStubError(422, "invalid_date", "Date invalide : $value.") }

        fun overdue(dueDate: String?, remaining: Double) =
            remaining > 0.5 && dueDate != null && LocalDate.parse(dueDate.take(10)).isBefore(LocalDate.now())
    }
}
