/*
 * Builds the repositories by hand around one TokenStore, OfflineStore, ApiClient and an in-memory
 * OfflineDatabase, against a PosStubServer started for each test. The tests drive them as the app
 * would: shop lookup, PIN login, catalogue sync, sessions and sales, offline queues, holds,
 * finance operations, customers and invoices. FinanceRepository and LocalHoldsRepository are
 * registered in OfflineSalesRepository, so one offline.sync call also flushes queued operations
 * and holds. Most tests sign in first, then stop and restart the server on its original port to
 * move between the online and offline paths.
 */
package cm.ict4u.zbilling.net.pos.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.data.api.ApiClient
import cm.ict4u.zbilling.net.pos.data.api.HoldCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.local.AppDatabase
import cm.ict4u.zbilling.net.pos.data.local.OfflineDatabase
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.offline.OfflineStore
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.CompanySettings
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleRef
import cm.ict4u.zbilling.net.pos.domain.model.LocalHoldRef
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSaleStatus
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.PaymentEntry
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.domain.model.QueuedStatus
import cm.ict4u.zbilling.net.pos.domain.model.Shop
import cm.ict4u.zbilling.net.pos.domain.model.computeSaleTotals
import cm.ict4u.zbilling.net.pos.stubs.AndroidKeyStoreStandIn
import cm.ict4u.zbilling.net.pos.stubs.PosStubServer
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each repository through its real collaborators and the stand-in POS server on loopback. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = PosStubServer()
    /**
     * The base URL from the first start; serverUp reuses its port.
     */
    private lateinit var url: String
    private lateinit var tokens: TokenStore
    private lateinit var api: PosApiService
    private lateinit var store: OfflineStore
    private lateinit var auth: AuthRepository
    private lateinit var db: OfflineDatabase
    private lateinit var offline: OfflineSalesRepository
    private lateinit var finance: FinanceRepository
    private lateinit var sales: SalesRepository
    /**
     * Filled lazily by knownShop; reading it before then throws.
     */
    private lateinit var shop: Shop

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        url = server.start()
        // NetworkStatus is process-wide, and an earlier test may have left it offline.
        NetworkStatus.reportReachable()
        tokens = TokenStore(context)
        store = OfflineStore(context)
        api = ApiClient.create(tokens)
        auth = AuthRepository(api, tokens, store)
        // A fresh in-memory database for each test, so queued sales and holds never carry over.
        db = Room.inMemoryDatabaseBuilder(context, OfflineDatabase::class.java).build()
        offline = OfflineSalesRepository(api, db.pendingSaleDao(), store, auth)
        val holds = LocalHoldsRepository(api, db.localHoldDao(), auth)
        finance = FinanceRepository(api, db.pendingFinanceOpDao(), store, auth)
        // Registering lets offline.sync also flush the finance queue and the local holds, which
        // the hold and finance tests rely on.
        offline.register(finance)
        offline.register(holds)
        // SalesRepository is given the offline repository and the holds, which is how sales and
        // holds made with the server down end up queued.
        sales = SalesRepository(api, store, auth, offline, holds)
    }

    @After
    fun tearDown() {
        server.stop()
        db.close()
    }

    private fun serverDown() = server.stop()
    /**
     * Same port as before, so the URL the stores and the shop hold stays valid.
     */
    private fun serverUp() = server.start(URI(url).port)

    /**
     * Unwraps a success, or fails the test and shows the result it got.
     */
    private fun <T> ok(result: ApiResult<T>): T = (result as? ApiResult.Success)?.data
        ?: throw AssertionError("expected success, got $result")

    /**
     * Logs in the first listed POS user; with this server that is Awa Ngono, as the lookup test
     * shows.
     */
    private suspend fun signIn(pin: String = "123456") = auth.login(knownShop(), ok(auth.listPosUsers(knownShop().uuid)).first(), pin, "Test")

    private suspend fun knownShop(): Shop {
        // Looked up once per test. Tests then read shop directly, which works only after this has
        // run, as in the login argument lists where knownShop() is evaluated before shop.uuid.
        if (!::shop.isInitialized) shop = ok(auth.findShop(url, "DEMO01"))
        return shop
    }

    private fun product(uuid: String, price: Double) = Product(
        uuid = uuid, name = "Article $uuid", ref = null, barcode = null, price = price, controlQty = true,
        stock = 10.0, sales30Days = 0.0, imageUrl = null, categoryNames = emptyList(),
    )

    /** Two bottles of water (500 each), paid in cash. */
    private suspend fun sell(ctid: String, item: String = WATER) = run {
        // Two units at 500; the item uuid can be one the server does not know, as in the rejection
        // test.
        val cart = listOf(CartItem(product(item, 500.0), 2))
        val totals = computeSaleTotals(cart, CompanySettings(vatRate = 19.25, trRate = 2.2), null)
        sales.createSale(
            knownShop().uuid, ctid, cart, listOf(PaymentEntry(CASH, "Caisse espèces", totals.toPay.toDouble(), mode = "cash")),
            null, totals, null, "Awa Ngono",
        )
    }

    @Test
    fun shopLookupAndPosUsersFromCacheWhenOffline() = runBlocking {
        assertEquals("Boutique Akwa", knownShop().name)
        val unknown = auth.findShop(url, "NOPE") as ApiResult.Error
        assertEquals(404, unknown.httpCode)
        assertEquals("Code boutique introuvable. Vérifiez le code et l'URL du serveur.", unknown.message)

        assertEquals(listOf("Awa Ngono", "Paul Essomba"), ok(auth.listPosUsers(shop.uuid)).map { it.fullname })
        serverDown()
        // With the server down, the same list still comes back, from what the first call stored,
        // and the failed call turns NetworkStatus offline.
        assertEquals(listOf("Awa Ngono", "Paul Essomba"), ok(auth.listPosUsers(shop.uuid)).map { it.fullname })
        assertFalse(NetworkStatus.isOnline())
    }

    @Test
    fun pinLoginOnlineThenOfflineThenLockout() = runBlocking {
        // A wrong PIN checked against the live server.
        assertTrue(auth.login(knownShop(), ok(auth.listPosUsers(shop.uuid))[0], "0000", "Test") is ApiResult.Error)
        val online = ok(signIn())
        assertFalse(online.offline)
        assertEquals("Awa Ngono", online.userFullname)

        serverDown()
        // Offline login succeeds with the right PIN after the earlier online login.
        assertTrue(ok(signIn()).offline)
        // Five wrong offline PINs each get the plain message.
        repeat(5) { assertEquals("Code PIN incorrect.", (signIn("999999") as ApiResult.Error).message) }
        // Locked: even the right PIN waits.
        assertTrue((signIn() as ApiResult.Error).message.startsWith("Trop d'essais."))
    }

    @Test
    fun catalogueFullSyncThenIncrementalIntoRoom() = runBlocking {
        signIn()
        val local = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val catalog = CatalogRepository(api, local.productDao(), local.categoryDao(), local.syncMetadataDao())
        // The first sync starts from an empty database.
        assertEquals(SyncSummary(12, 12, 0), ok(catalog.sync(shop.uuid)))
        assertEquals(4, catalog.categories(shop.uuid).first().size)
        assertEquals(500.0, catalog.findByBarcode(shop.uuid, "6151100000011")!!.price, 0.0)

        // Bumping updatedAt puts the changed price in the next incremental pass, and deletedAt
        // makes that pass remove the juice locally.
        server.state.products.first { it.uuid == WATER }.apply { price = 550.0; updatedAt = Instant.now() }
        server.state.products.first { it.uuid == JUICE }.deletedAt = Instant.now()
        assertEquals(SyncSummary(11, 1, 1), ok(catalog.sync(shop.uuid)))
        assertEquals(550.0, catalog.findByUuid(shop.uuid, WATER)!!.price, 0.0)
        assertNull(catalog.findByUuid(shop.uuid, JUICE))
        local.close()
    }

    @Test
    fun sessionOpenSaleOnlineStatusCloseAndZReport() = runBlocking {
        signIn()
        // False here and true in the offline test below: the result tracks whether the opening
        // reached the server.
        assertEquals(false, ok(sales.openSession(shop.uuid, mapOf(CASH to 10_000.0), null)))
        val sale = ok(sell("ct-online"))
        assertFalse(sale.offline)
        assertNotNull(sale.reference)
        val status = ok(sales.sessionStatus(shop.uuid))
        assertEquals(1, status.salesCount)
        // Expected cash is the 10 000 opening plus what the sale paid, within 0.5.
        assertEquals(10_000.0 + sale.paid, status.cashBalance!!.expected, 0.5)
        assertEquals(status.sessionUuid, ok(sales.closeSession(shop.uuid, status.sessionUuid)))
        assertTrue(ok(sales.zReport(shop.uuid, status.sessionUuid)).endDate != null)
        // Once the session is closed, the status call gets 404 because no session is open.
        assertEquals(404, (sales.sessionStatus(shop.uuid) as ApiResult.Error).httpCode)
    }

    @Test
    fun offlineOpeningAndSaleAreSentOnceWhenTheServerReturns() = runBlocking {
        signIn()
        serverDown()
        assertEquals(true, ok(sales.openSession(shop.uuid, mapOf(CASH to 5_000.0), null)))
        val sale = ok(sell("ct-offline"))
        assertTrue(sale.offline)
        // While the sale is queued, it carries a locally made HLF reference instead of a server
        // one.
        assertTrue(sale.reference!!.startsWith("HLF"))
        assertTrue(offline.hasPendingOpening(shop.uuid))
        assertEquals(1, offline.pendingCount(shop.uuid).first())

        serverUp()
        val scope = CoroutineScope(Dispatchers.IO)
        offline.start(scope) // first tick two seconds later
        withTimeout(15_000) {
            // Polls every 100 ms until the single queued sale turns Synced, giving up after 15 s.
            while (offline.sales(shop.uuid).first().single().status != OfflineSaleStatus.Synced) delay(100)
        }
        // Cancelling stops the background loop before the checks, so the next sync runs alone.
        scope.cancel()
        assertFalse(offline.hasPendingOpening(shop.uuid))
        // A second sync finds nothing left to send, so the sale went out once.
        assertEquals(0, offline.sync(shop.uuid).sent)
        val onServer = server.state.sales.single { it.ctid == "ct-offline" }
        assertEquals(sale.reference, onServer.offlineReference)
        assertEquals(onServer.reference, offline.sales(shop.uuid).first().single().serverReference)
        // The sale landed in the session opened offline, which is the only one on the server.
        assertEquals(onServer.sessionUuid, server.state.sessions.single().uuid)
    }

    @Test
    fun refusedQueuedSaleIsKeptWithItsReasonUntilRetried() = runBlocking {
        signIn()
        sales.openSession(shop.uuid, mapOf(CASH to 0.0), null)
        serverDown()
        sell("ct-good")
        // gone-item is unknown to the server, so this sale is queued now and refused at sync.
        sell("ct-bad", item = "gone-item")
        serverUp()
        val report = offline.sync(shop.uuid)
        // One sale sent, one rejected, none left waiting.
        assertEquals(listOf(1, 1, 0), listOf(report.sent, report.rejected, report.remaining))
        val refused = offline.sales(shop.uuid).first().single { it.id == "ct-bad" }
        assertEquals(OfflineSaleStatus.Rejected, refused.status)
        assertEquals("Article inconnu : gone-item.", refused.lastError)
        assertEquals(1, offline.rejectedCountForCurrentUser(shop.uuid))
        // Retrying a rejection puts the sale back among the unsent.
        offline.retryRejection("ct-bad")
        assertEquals(1, offline.unsentCountForCurrentUser(shop.uuid))
    }

    @Test
    fun localHoldIsSyncedThenResumed() = runBlocking {
        signIn()
        val cart = listOf(CartItem(product(WATER, 500.0), 3))
        val totals = computeSaleTotals(cart, CompanySettings(vatRate = 19.25), null)
        serverDown()
        assertTrue(ok(sales.hold(shop.uuid, cart, null, "Table 4", totals)).offline)
        val local = ok(sales.listHolds(shop.uuid)).single()
        assertTrue(local.local)

        serverUp()
        // A null blocker means the sync got through, and the hold went with it.
        assertNull(offline.sync(shop.uuid).blocker)
        assertEquals("Table 4", server.state.holds.single().label)
        // Listed once, now as the server's hold, and resumed from the server.
        val listed = ok(sales.listHolds(shop.uuid)).single()
        assertFalse(listed.local)
        assertEquals(listOf(3.0), ok(sales.holdDetail(shop.uuid, listed.uuid)).lines.map { it.quantity })
    }

    @Test
    fun holdEditedWhileItIsBeingSentIsSentNext() = runBlocking {
        signIn()
        var edit: (suspend () -> Unit)? = null
        // Wraps the real API by delegation and runs edit right after each hold is created on the
        // server.
        val slow = object : PosApiService by api {
            override suspend fun createHold(request: HoldCreateRequest) = api.createHold(request).also { edit?.invoke() }
        }
        val holds = LocalHoldsRepository(slow, db.localHoldDao(), auth)
        fun cart(quantity: Int) = listOf(CartItem(product(WATER, 500.0), quantity))
        val totals = computeSaleTotals(cart(3), CompanySettings(vatRate = 19.25), null)
        val held = holds.save(shop.uuid, cart(3), null, "Table 4", totals, null)
        // The cashier saves five bottles while the first three are on their way to the server.
        edit = {
            edit = null
            holds.save(shop.uuid, cart(5), null, "Table 4", totals, HeldSaleRef(LocalHoldRef.of(held.id), null, "Table 4", null))
        }
        // The first flush sends the three bottles. The edit arrived after that request, so the row
        // keeps the server uuid but stays pending.
        assertNull(holds.flush(shop.uuid, auth.currentUserUuid()!!))
        val onServer = server.state.holds.single()
        assertEquals(listOf(onServer.uuid, "pending"), db.localHoldDao().find(held.id)!!.let { listOf(it.serverUuid, it.status) })
        // The second flush sends the five bottles as a change to the same server hold, which stays
        // single.
        assertNull(holds.flush(shop.uuid, auth.currentUserUuid()!!))
        assertEquals(listOf(5.0), server.state.holds.single().lines.map { it.qty })
    }

    @Test
    fun financeOperationOnlineThenQueuedOfflineAndSynced() = runBlocking {
        val user = ok(signIn())
        sales.openSession(shop.uuid, mapOf(CASH to 0.0), null)
        val cash = ok(finance.context(shop.uuid)).accounts.first { it.uuid == CASH }
        val partner = ok(finance.searchContacts("Jean")).single()
        suspend fun record(ctid: String) =
            ok(finance.record(shop.uuid, ctid, cash, OpType.Debit, 1_500, "Transport", null, partner, null, null, false, user.userFullname))

        assertNotNull(record("op-online").number)
        serverDown()
        val queued = record("op-offline")
        // Offline, the operation is queued as Pending instead of receiving a number.
        assertEquals(QueuedStatus.Pending, queued.queued)
        assertEquals(listOf("op-offline"), finance.unsentOperations(shop.uuid).first().map { it.localId })

        serverUp()
        assertNull(offline.sync(shop.uuid).blocker)
        assertEquals(emptyList<Any>(), finance.unsentOperations(shop.uuid).first())
        // The server keeps the offline reference the queue gave the operation.
        assertEquals(queued.offlineReference, server.state.ops.single { it.ctid == "op-offline" }.offlineReference)
    }

    @Test
    fun customersAreSearchedCreatedAndFoundOffline() = runBlocking {
        signIn()
        val customers = CustomersRepository(api, store, auth)
        assertEquals(listOf("Jean Mbarga"), ok(customers.search("Jean")).map { it.fullname })
        val created = ok(customers.create("Tchana", "Marie", "person", null, null, "690000000", null, null, null))
        assertTrue(created.fullname.contains("Tchana"))
        serverDown()
        // Offline, a search by the phone prefix 6900 still finds the customer just created with
        // 690000000.
        assertEquals(listOf(created.uuid), ok(customers.search("6900")).map { it.uuid })
        // Creating a customer needs the server; offline it fails with the no-connection message.
        assertTrue((customers.create("Autre", null, null, null, null, null, null, null, null) as ApiResult.Error)
            .message.startsWith("Pas de connexion"))
    }

    @Test
    fun unpaidInvoiceIsPaid() = runBlocking {
        signIn()
        sales.openSession(shop.uuid, mapOf(CASH to 0.0), null)
        val invoice = ok(sales.unpaidInvoices(shop.uuid, "FAC-2026-0001", 1)).invoices.single()
        assertTrue(invoice.remaining > 0)
        // Pays the whole remaining amount in cash.
        val paid = ok(sales.payInvoice(shop.uuid, invoice.uuid, "pay-1", listOf(PaymentEntry(CASH, "Caisse", invoice.remaining))))
        assertEquals(0.0, paid.remaining, 0.5)
        // A paid invoice leaves the unpaid list.
        assertTrue(ok(sales.unpaidInvoices(shop.uuid, null, 1)).invoices.none { it.uuid == invoice.uuid })
    }

    private companion object {
        /**
         * Uuids of the server's cash account and of its water and juice products, as the tests
         * look them up.
         */
        const val CASH = "5b1a0c2e-0006-4000-8000-000000000001"
        const val WATER = "5b1a0c2e-0004-4000-8000-000000000001"
        const val JUICE = "5b1a0c2e-0004-4000-8000-000000000002"
    }
}
