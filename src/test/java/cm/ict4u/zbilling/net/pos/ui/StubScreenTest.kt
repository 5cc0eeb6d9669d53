package cm.ict4u.zbilling.net.pos.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.CompanySettings
import cm.ict4u.zbilling.net.pos.domain.model.PaymentEntry
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.domain.model.SaleResult
import cm.ict4u.zbilling.net.pos.domain.model.Shop
import cm.ict4u.zbilling.net.pos.domain.model.computeSaleTotals
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.stubs.ElitePrintService
import cm.ict4u.zbilling.net.pos.ui.theme.ZBillingPosTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Screens over the app's real repositories, the stand-in POS server on a loopback port and the
 * built-in printer's stand-in; signed in as the seed's first cashier with a cash session open.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    val backend = StubBackend()
    val server = backend.server
    val auth = backend.auth
    val offline = backend.offline
    val sales = backend.sales
    lateinit var shop: Shop
    val printer = PrinterManager(app)
    lateinit var printed: ElitePrintService

    @Before
    fun startBackend(): Unit = runBlocking {
        printed = ElitePrintService.install(app)
        printer.start()
        shadowOf(Looper.getMainLooper()).idle()
        shop = backend.signIn()
        ok(sales.openSession(shop.uuid, mapOf(CASH to 10_000.0), null))
    }

    @After
    fun stopBackend() {
        backend.close()
        printer.stop()
    }

    fun <T> ok(result: ApiResult<T>): T = StubBackend.ok(result)

    /** Stops the server (the next call fails and the app goes offline), or starts it again on its port. */
    fun serverDown() = backend.down()
    fun serverUp() {
        backend.up()
        NetworkStatus.reportReachable()
    }

    fun cart(item: String = WATER, quantity: Int = 2) = listOf(
        CartItem(Product(item, null, "Article", null, null, 500.0, false, 0.0, 0.0, null, emptyList()), quantity),
    )
    fun totals(cart: List<CartItem>) = computeSaleTotals(cart, CompanySettings(vatRate = 19.25, trRate = 2.2), null)

    /** A sale of [cart], [paid] in cash (the whole amount by default); on credit to Jean Mbarga when short. */
    fun sell(ctid: String, cart: List<CartItem> = cart(), paid: Double? = null): SaleResult = runBlocking {
        val totals = totals(cart)
        val amount = paid ?: totals.toPay.toDouble()
        val credit = amount < totals.toPay
        ok(
            sales.createSale(
                shop.uuid, ctid, cart, listOf(PaymentEntry(CASH, "Caisse espèces", amount, mode = "cash")),
                JEAN.takeIf { credit }, totals, "Jean Mbarga".takeIf { credit }, "Awa Ngono",
                credit = credit, dueDate = "2026-12-31".takeIf { credit },
            ),
        )
    }

    fun show(content: @Composable () -> Unit) = compose.setContent { ZBillingPosTheme { content() } }

    /** Waits until a node shows [text] (a part of its text when [part]). */
    fun waitText(text: String, part: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the built-in printer's stand-in to receive a text, and returns it. */
    fun waitPrinted(): String {
        compose.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            printed.printed.isNotEmpty()
        }
        return printed.printed.removeAt(0)
    }

    companion object {
        const val CASH = "5b1a0c2e-0006-4000-8000-000000000001"
        const val JEAN = "5b1a0c2e-0007-4000-8000-000000000001"
        const val WATER = "5b1a0c2e-0004-4000-8000-000000000001"
    }
}
