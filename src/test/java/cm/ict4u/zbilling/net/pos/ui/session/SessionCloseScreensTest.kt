/*
 * Checks closing a cash session end to end. Sales and a cash debit are made through the stub
 * backend. Then the close screen is shown, and once it reports a close it is replaced by the Z
 * report screen in the same composition. The first test counts cash, closes, compares the server's
 * Z report and the screen's difference line with values worked out here, and checks for one print
 * on closing and one more on request. The second test shows that closing is held back while an
 * offline sale is unsent, and that it returns once a retry sends the sale into the same session.
 */
package cm.ict4u.zbilling.net.pos.ui.session

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.CompanySettings
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.PaymentEntry
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.domain.model.Shop
import cm.ict4u.zbilling.net.pos.domain.model.computeSaleTotals
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.stubs.ElitePrintService
import cm.ict4u.zbilling.net.pos.ui.StubBackend
import cm.ict4u.zbilling.net.pos.ui.StubBackend.Companion.CASH
import cm.ict4u.zbilling.net.pos.ui.StubBackend.Companion.ok
import cm.ict4u.zbilling.net.pos.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionCloseScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val backend = StubBackend()
    private val sales = backend.sales

    @After
    fun tearDown() = backend.close()

    /** One sale of [qty] bottles of water (500 each), paid in cash; returns the amount paid. */
    private suspend fun sell(shop: Shop, ctid: String, qty: Int): Double {
        val water = Product(
            uuid = "5b1a0c2e-0004-4000-8000-000000000001", name = "Eau", ref = null, barcode = null, price = 500.0,
            controlQty = true, stock = 100.0, sales30Days = 0.0, imageUrl = null, categoryNames = emptyList(),
        )
        val cart = listOf(CartItem(water, qty))
        // Totals come from computeSaleTotals with rates 19.25 and 2.2. The cash entry pays exactly
        // toPay, so each sale is fully paid, and the amount returned is what the checks later add
        // up.
        val totals = computeSaleTotals(cart, CompanySettings(vatRate = 19.25, trRate = 2.2), null)
        val paid = totals.toPay.toDouble()
        sales.createSale(shop.uuid, ctid, cart, listOf(PaymentEntry(CASH, "Caisse espèces", paid, mode = "cash")), null, totals, null, "Awa Ngono")
        return paid
    }

    /** The close screen, then the Z report it hands on to, as MainNavigation chains them. */
    private fun closeThenZReport(shop: Shop, sessionUuid: String, printer: PrinterManager) {
        // Stays null until the close screen's callback fires. It then holds a string, passed on as
        // the report's session id, and a nullable amount; setting it swaps in the Z report screen.
        var closed by mutableStateOf<Pair<String, Double?>?>(null)
        compose.setContent {
            val done = closed
            if (done == null) SessionCloseScreen(shop.uuid, sessionUuid, sales, backend.offline, printer, {}, { s, c -> closed = s to c }, {})
            else ZReportScreen(shop.uuid, done.first, sales, printer, done.second, {})
        }
    }

    @Test
    fun closingGivesTheZReportWithCountedMinusExpectedAndPrintsIt() {
        val service = ElitePrintService.install(compose.activity.application)
        val printer = PrinterManager(compose.activity).apply { start() }
        // Drains pending main-looper tasks after the printer manager starts, before any print is
        // attempted.
        shadowOf(Looper.getMainLooper()).idle()
        val shop = runBlocking { backend.signIn() }
        val session = runBlocking {
            sales.openSession(shop.uuid, mapOf(CASH to 10_000.0), null)
            ok(sales.sessionStatus(shop.uuid)).sessionUuid
        }
        val paid = runBlocking {
            // Two cash sales of 2 and 3 bottles; paid is the sum of their toPay amounts.
            val total = sell(shop, "s1", 2) + sell(shop, "s2", 3)
            val cash = ok(backend.finance.context(shop.uuid)).accounts.first { it.uuid == CASH }
            val partner = ok(backend.finance.searchContacts("Jean")).single()
            // Records a 1 500 debit on the cash account, which the expected figure below
            // subtracts.
            ok(backend.finance.record(shop.uuid, "op1", cash, OpType.Debit, 1_500, "Transport", null, partner, null, null, false, "Awa Ngono"))
            total
        }
        // Expected cash is the 10 000 opening amount, plus the cash sales, minus the 1 500 debit.
        // The report's cash balance must show this figure.
        val expected = 10_000 + paid - 1_500
        closeThenZReport(shop, session, printer)
        compose.waitForText("Espèces théoriques en caisse")
        compose.onNode(hasSetTextAction()).performTextInput("20000")
        compose.onNodeWithText("Fermer et imprimer le rapport Z", substring = true).performScrollTo().performClick()
        compose.waitForText("Rapport Z généré")

        val report = ok(runBlocking { sales.zReport(shop.uuid, session) })
        assertTrue(report.endDate != null)
        assertEquals(2, report.salesCount)
        assertEquals(paid, report.totalSales, 0.5)
        assertEquals(expected, report.cashBalance!!.expected, 0.5)
        val diff = 20_000 - expected
        // Builds the screen's difference text: "+ " when positive and "− " otherwise (zero
        // included), then the rounded absolute value with spaces between thousands, then FCFA. For
        // example, 20 000 counted against 14 000 expected gives "+ 6 000 FCFA".
        compose.onNodeWithText("${if (diff > 0) "+ " else "− "}${"%,d".format(Math.round(kotlin.math.abs(diff))).replace(',', ' ')} FCFA")
            .assertExists()

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, service.printed.size) // printed on closing
        compose.onNodeWithText("Imprimer", substring = true).performScrollTo().performClick()
        compose.waitForText("Rapport Z envoyé à l'imprimante.")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, service.printed.size)
        assertTrue("RAPPORT Z" in service.printed[1] && "Montant compte" in service.printed[1])
    }

    @Test
    fun closingIsHeldBackWhileAnOfflineSaleIsUnsent() {
        val shop = runBlocking { backend.signIn() }
        val session = runBlocking {
            sales.openSession(shop.uuid, mapOf(CASH to 0.0), null)
            ok(sales.sessionStatus(shop.uuid)).sessionUuid
        }
        // The backend is taken down before selling, so the sale stays queued on the terminal.
        backend.down()
        runBlocking { sell(shop, "offline-1", 1) }
        closeThenZReport(shop, session, PrinterManager(compose.activity))
        compose.waitForText("1 vente faite hors ligne est encore sur ce terminal.", substring = true)
        compose.onNodeWithText("Fermer et imprimer le rapport Z", substring = true).assertDoesNotExist()

        backend.up()
        compose.onNodeWithText("Réessayer l'envoi").performClick()
        compose.waitForText("Fermer et imprimer le rapport Z", substring = true)
        assertEquals(0, runBlocking { backend.offline.unsentCountForCurrentUser(shop.uuid) })
        // The sale sent by the retry must carry the session it was made in, although it reached
        // the server only after the close screen was shown.
        assertEquals(session, backend.server.state.sales.single { it.ctid == "offline-1" }.sessionUuid)
    }
}
