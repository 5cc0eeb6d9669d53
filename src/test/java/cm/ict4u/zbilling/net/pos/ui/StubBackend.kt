package cm.ict4u.zbilling.net.pos.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.data.api.ApiClient
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.local.AppDatabase
import cm.ict4u.zbilling.net.pos.data.local.OfflineDatabase
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.offline.OfflineStore
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.AuthRepository
import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.data.repository.CustomersRepository
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.data.repository.LocalHoldsRepository
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.TokenStore
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.Shop
import cm.ict4u.zbilling.net.pos.stubs.AndroidKeyStoreStandIn
import cm.ict4u.zbilling.net.pos.stubs.PosStubServer
import java.net.URI
import kotlinx.coroutines.CompletableDeferred

/**
 * The app's repositories over the stand-in server on a free loopback port, the keystore stand-in
 * installed and the server reachable (screens' tests). Screens that still read the databases when
 * a test ends stop only the server ([down]), not [close].
 */
class StubBackend {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Tests read its state after UI actions to check what actually reached the server.
     */
    val server = PosStubServer()
    /**
     * Base URL returned by start(); up() reuses its port so the same address keeps answering.
     */
    val url: String
    val auth: AuthRepository
    val offline: OfflineSalesRepository
    val finance: FinanceRepository
    val sales: SalesRepository
    val customers: CustomersRepository
    val catalog: CatalogRepository
    private val db: OfflineDatabase
    private val catalogDb: AppDatabase
    /** When set, a second page of unpaid invoices waits for it; [secondPageEnded] tells when that call is over. */
    var secondPage: CompletableDeferred<Unit>? = null
    /**
     * Set when a call for a page after the first finishes, whether it returned or threw, because
     * it is set in a finally block.
     */
    var secondPageEnded = false

    init {
        AndroidKeyStoreStandIn.install()
        url = server.start()
        // Every backend starts with the network reported reachable.
        NetworkStatus.reportReachable()
        val tokens = TokenStore(context)
        val store = OfflineStore(context)
        val real = ApiClient.create(tokens)
        // Delegates every call to the real client except unpaidInvoices. When secondPage is set,
        // any page after the first suspends until the test completes it, so a screen can be
        // checked while more rows are loading. Page 1 is never held.
        val api = object : PosApiService by real {
            override suspend fun unpaidInvoices(shopUuid: String, query: String?, customerUuid: String?, page: Int, mode: String?) =
                try {
                    if (page > 1) secondPage?.await()
                    real.unpaidInvoices(shopUuid, query, customerUuid, page, mode)
                } finally {
                    if (page > 1) secondPageEnded = true
                }
        }
        auth = AuthRepository(api, tokens, store)
        // allowMainThreadQueries lets the test thread query the offline database; the catalog
        // database below is built without it.
        db = Room.inMemoryDatabaseBuilder(context, OfflineDatabase::class.java).allowMainThreadQueries().build()
        offline = OfflineSalesRepository(api, db.pendingSaleDao(), store, auth)
        val holds = LocalHoldsRepository(api, db.localHoldDao(), auth)
        finance = FinanceRepository(api, db.pendingFinanceOpDao(), store, auth)
        // Finance and holds are registered with the offline repository before SalesRepository
        // receives both offline and holds.
        offline.register(finance)
        offline.register(holds)
        sales = SalesRepository(api, store, auth, offline, holds)
        customers = CustomersRepository(api, store, auth)
        catalogDb = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        catalog = CatalogRepository(api, catalogDb.productDao(), catalogDb.categoryDao(), catalogDb.syncMetadataDao())
    }

    /**
     * Stops only the server and leaves the databases open for screens still querying them; close()
     * also closes both databases.
     */
    fun down() = server.stop()
    /**
     * Restarts on the port parsed from url, so the address already given to findShop stays valid.
     */
    fun up() = server.start(URI(url).port)
    fun close() {
        server.stop()
        db.close()
        catalogDb.close()
    }

    /**
     * Finds the shop by its code at the server's URL.
     */
    suspend fun shop(): Shop = ok(auth.findShop(url, "DEMO01"))
    /** Signs in as the seed's first cashier. */
    suspend fun login(shop: Shop? = null): AuthSession = (shop ?: shop()).let {
        // Signs in as the first POS user the server lists for the shop, with the fixed PIN.
        ok(auth.login(it, ok(auth.listPosUsers(it.uuid)).first(), PIN, "Test"))
    }
    /**
     * Signs in but returns the shop, which callers need for later calls.
     */
    suspend fun signIn(): Shop = shop().also { login(it) }

    companion object {
        const val PIN = "123456"
        const val CASH = "5b1a0c2e-0006-4000-8000-000000000001"
        /**
         * Returns the data of an ApiResult.Success. Any other result, or a success whose data is
         * null, throws an AssertionError naming the result.
         */
        fun <T> ok(result: ApiResult<T>): T =
            (result as? ApiResult.Success)?.data ?: throw AssertionError("expected success, got $result")
    }
}

/**
 * Polls for up to 30 seconds until at least one node shows the text, matched exactly or as a
 * substring.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) = waitUntil(30_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/** Invoice rows shown (the search field may hold a reference too). */
fun AndroidComposeTestRule<*, *>.invoiceRows() = onAllNodes(hasText("FAC-", substring = true) and !hasSetTextAction()).fetchSemanticsNodes().size
