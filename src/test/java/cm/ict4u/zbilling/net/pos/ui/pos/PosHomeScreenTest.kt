package cm.ict4u.zbilling.net.pos.ui.pos

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleRef
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.stubs.ElitePrintService
import cm.ict4u.zbilling.net.pos.ui.StubBackend
import cm.ict4u.zbilling.net.pos.ui.StubBackend.Companion.ok
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The till over the stand-in POS server, real repositories and the stand-in Elite printer. */
@RunWith(RobolectricTestRunner::class)
class PosHomeScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StubBackend()
    private val server = backend.server
    private lateinit var session: AuthSession
    private val catalog = backend.catalog
    private val sales = backend.sales
    private val customers = backend.customers
    private val offline = backend.offline
    private lateinit var printed: ElitePrintService
    private lateinit var printer: PrinterManager
    /**
     * Number of sales already in the stub server's state when the test object is built. newSales
     * drops these, so each test sees only the sales it made.
     */
    private val seeded = server.state.sales.size

    // The caller's state, as MainNavigation keeps it.
    private var cart by mutableStateOf<List<CartItem>>(emptyList())
    private var customer by mutableStateOf<Customer?>(null)
    private var held by mutableStateOf<HeldSaleRef?>(null)
    private var restoreId by mutableStateOf<String?>(null)

    @Before
    fun setUp() = runBlocking {
        session = backend.login()
        // Opens a session with an opening amount of 0 on the CASH account before the till is
        // composed.
        ok(sales.openSession(session.shop.uuid, mapOf(CASH to 0.0), null))
        printed = ElitePrintService.install(app)
        printer = PrinterManager(app).apply { start() }
        compose.setContent {
            PosHomeScreen(
                session, catalog, sales, customers, offline, printer,
                cart, { cart = it }, customer, { customer = it }, held, { held = it },
                restoreId, { restoreId = null }, {}, {}, {}, {},
            )
        }
    }

    // The in-memory databases stay open: the till may still be syncing when a test ends.
    @After
    fun tearDown() = backend.down()

    private fun text(t: String): SemanticsNodeInteraction {
        // Waits up to 30 s for at least one node with exactly this text, then takes the first one.
        // A text shown more than once then does not fail the lookup, as onNodeWithText would.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(t)[0]
    }

    /** Waits on real time too: the sale goes through the network and the printer service. */
    private fun await(condition: () -> Boolean) {
        // Ten-second wall-clock limit. Each round sleeps 50 ms and lets Compose settle, and the
        // loop fails with "timed out" once the deadline passes while the condition is still false.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    private fun newSales() = server.state.sales.drop(seeded)

    private fun click(t: String) = text(t).performClick()

    /** Found by name, then by barcode, in the catalogue synced from the server. */
    private fun fillCart() {
        // Only one node with a set-text action exists here (the search field), as onNode requires.
        // Typing "Eau" lists the water, and two taps give quantity 2.
        compose.onNode(hasSetTextAction()).performTextReplacement("Eau")
        click("Eau minérale 1,5 L")
        click("Eau minérale 1,5 L")
        // The same field now takes a barcode, which finds the juice; one tap adds one unit.
        compose.onNode(hasSetTextAction()).performTextReplacement("6151100000028")
        click("Jus d'ananas 1 L")
        // Cart changes reach this test through the cart callback, so the wait is on the field: 2 +
        // 1 = 3 units.
        compose.waitUntil(30_000) { cart.sumOf { it.quantity } == 3 }
    }

    private fun pay(credit: Boolean = false) {
        click(if (credit) "Payer plus tard" else "Encaisser")
        click("OK")
    }

    private fun lines(items: List<CartItem>) = items.map { it.product.uuid to it.quantity }

    @Test
    fun cashSaleOfTwoProductsReachesServerAndPrintsReceipt() {
        // Empty cart: nothing to pay.
        click("Panier")
        text("PAYER").assertIsNotEnabled()
        click("Articles")
        fillCart()
        // The cart label carries the unit count and the total: 3 units for 2 624, the total the
        // server sale must carry below.
        click("Panier (3) · 2 624")
        click("PAYER")
        pay()
        await { newSales().isNotEmpty() && printed.printed.isNotEmpty() }
        val sale = newSales().single()
        assertEquals(listOf(WATER to 2.0, JUICE to 1.0), sale.lines.map { it.itemUuid to it.qty })
        assertEquals(2624.0, sale.totals.total, 0.0)
        // The stub server's payment operations on this invoice must add up to the full total, so
        // the cash sale is fully paid.
        assertEquals(2624.0, server.state.ops.filter { it.invoiceUuid == sale.uuid }.sumOf { it.amount }, 0.0)
        assertTrue(printed.printed.single().let { "FACTURE" in it && sale.reference in it && "Jus d'ananas" in it })
        assertTrue(cart.isEmpty())
    }

    @Test
    fun saleWithNetworkDownIsQueuedThenSynced() = runBlocking {
        fillCart()
        click("Panier (3) · 2 624")
        click("PAYER")
        // The server is stopped after the payment screen opens and before paying, so the sale
        // cannot reach it and must be queued on the terminal.
        server.stop()
        pay()
        await { printed.printed.isNotEmpty() }
        assertTrue(newSales().isEmpty())
        // The receipt still prints, and it carries the text HLF that this test expects on a sale
        // made with the network down.
        assertTrue("HLF" in printed.printed.single())
        backend.up()
        // Sync is triggered by hand after the backend is back. Exactly one queued sale must be
        // sent, and it must arrive with the same lines.
        assertEquals(1, offline.sync(session.shop.uuid).sent)
        assertEquals(listOf(WATER to 2.0, JUICE to 1.0), newSales().single().lines.map { it.itemUuid to it.qty })
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // room for the keypad
    fun creditSaleLeavesUnpaidInvoiceAndShortCashIsRefused() = runBlocking {
        fillCart()
        click("Panier (3) · 2 624")
        click("Changer")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Jean")
        click("Jean Mbarga")
        click("PAYER")
        text("Portefeuille Jean Mbarga") // the customer's methods are in
        // C, then 1, 0, 0 and 0 are tapped in turn. The amount entered, 1 000, is below the 2 624
        // total.
        click("C")
        click("1")
        click("0")
        click("0")
        click("0")
        // Short of the total: cashing is refused, only credit remains.
        text("Encaisser").assertIsNotEnabled()
        pay(credit = true)
        await { newSales().isNotEmpty() }
        val invoice = ok(sales.unpaidInvoices(session.shop.uuid, newSales().single().reference, 1)).invoices.single()
        assertEquals("Jean Mbarga", invoice.customerName)
        // 2 624 − 1 000 = 1 624 is the part the keyed amount does not cover. The 0.5 delta absorbs
        // rounding.
        assertEquals(1624.0, invoice.remaining, 0.5)
    }

    @Test
    fun holdThenRestoreGivesBackTheSameLines() = runBlocking {
        fillCart()
        val before = lines(cart)
        click("Panier (3) · 2 624")
        click("Attente")
        // Takes the last node with a set-text action on screen, which is the hold label field.
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextReplacement("Table 4")
        click("Mettre en attente")
        await { cart.isEmpty() }
        val hold = server.state.holds.single()
        assertEquals("Table 4", hold.label)

        // What the hold list hands back to the till (MainNavigation's glue).
        val detail = ok(sales.holdDetail(session.shop.uuid, hold.uuid))
        // Rebuilds cart items from the hold's lines by looking each price-list item up in the
        // catalogue. The !! operators fail the test if a line has no item id or the item is not
        // found.
        cart = detail.lines.map { CartItem(catalog.findByUuid(session.shop.uuid, it.pricelistItemUuid!!)!!, it.quantity.toInt()) }
        held = detail.ref
        // Setting restoreId asks the screen to restore the held sale. The screen clears it through
        // the restore callback, which the wait below relies on.
        restoreId = detail.ref.uuid
        text("Reprise · Table 4")
        compose.waitUntil(30_000) { restoreId == null }
        assertEquals(before, lines(cart))
    }

    private companion object {
        /**
         * Fixed ids the test uses: the cash account handed to openSession, and the price-list
         * items for water and juice that the sale lines are compared with.
         */
        const val CASH = "5b1a0c2e-0006-4000-8000-000000000001"
        const val WATER = "5b1a0c2e-0004-4000-8000-000000000001"
        const val JUICE = "5b1a0c2e-0004-4000-8000-000000000002"
    }
}
