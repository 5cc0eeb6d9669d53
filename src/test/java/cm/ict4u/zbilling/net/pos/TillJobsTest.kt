/*
 * Sells at the till through MainActivity: a cash sale with its printed receipt, a sale queued
 * while the server is down and sent once it returns, a held sale resumed, a sale found in the
 * history, and an unpaid invoice paid. fillCart and sellForCash build on AppFlow's openSession.
 * The checks read PosStubServer's state and the printer's record.
 */
package cm.ict4u.zbilling.net.pos

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.time.Duration

class TillJobsTest : AppFlow() {
    private val water = "Eau minérale 1,5 L"
    private val juice = "Jus d'ananas 1 L"

    /** A bottle of water and one of juice: 1 700 HT, 2 027 TTC. */
    private fun fillCart() {
        waitText(juice)
        click(water)
        click(juice)
        // The cart button shows the item count and the total, so waiting for it proves both items
        // landed and were priced at 2 027.
        waitText("Panier (2) · 2 027", part = true)
        click("Panier (2) · 2 027", part = true)
    }

    private fun sellForCash() {
        fillCart()
        click("PAYER")
        waitText("Encaisser")
        click("Encaisser")
        click("OK")
        waitText("reçu imprimé", part = true)
    }

    /**
     * Keeps only sales that carry a session uuid; the sales these tests make do, as the single()
     * calls below rely on.
     */
    private fun newSales() = server.state.sales.filter { it.sessionUuid != null }

    @Test
    fun sellTwoProductsForCashAndPrintTheReceipt() {
        openSession()
        sellForCash()
        val sale = newSales().single()
        assertEquals(listOf(water to 1.0, juice to 1.0), sale.lines.map { it.name to it.qty })
        assertEquals(2_027.0, sale.totals.toPay, 0.0)
        // Each poll drains the main looper, so work posted to it can run before the printer's
        // record is checked.
        app.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); printer.printed.isNotEmpty() }
        // The receipt text must contain the server's reference for the sale.
        assertTrue(sale.reference in printer.printed.single())
    }

    @Test
    fun saleWithTheNetworkDownIsQueuedThenSentOnce() {
        openSession()
        waitText(juice)
        // The server stops after the catalogue is shown, so the products are on screen but the
        // sale cannot reach the server.
        server.stop()
        sellForCash()
        waitText("Hors ligne (1)")
        assertTrue(newSales().isEmpty())
        // Restarting on the same port keeps valid the URL the terminal stored.
        server.start(URI(url).port)
        // The terminal retries on its own, every 30 s and when the network comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        app.waitUntil(15_000) { app.onAllNodesWithText("Hors ligne (1)").fetchSemanticsNodes().isEmpty() }
        // A single entry at 2 027 shows the queued sale arrived exactly once.
        assertEquals(listOf(2_027.0), newSales().map { it.totals.toPay })
    }

    @Test
    fun holdASaleWithALabelThenResumeIt() {
        openSession()
        fillCart()
        click("Attente")
        app.onNodeWithText("Libellé (ex. Table 4)").performTextInput("Table 4")
        // onNode needs exactly one match; requiring a click action narrows the text to the button.
        app.onNode(hasText("Mettre en attente") and hasClickAction()).performClick()
        waitText("Vente mise en attente", part = true)
        assertEquals("Table 4", server.state.holds.single().label)
        click("Attentes")
        waitText("Table 4")
        click("Reprendre")
        waitText("Reprise · Table 4")
        app.onNodeWithText(water).assertExists()
        waitText("Panier (2) · 2 027", part = true)
    }

    @Test
    fun findTheSaleInTheHistoryWithItsDetail() {
        openSession()
        sellForCash()
        val ref = newSales().single().reference
        click("Menu")
        click("Historique des ventes")
        waitText(ref)
        click(ref)
        waitText("Facture $ref")
        app.onNodeWithText(juice).assertExists()
    }

    @Test
    fun payAnUnpaidInvoice() {
        openSession()
        click("Menu")
        click("Factures impayées")
        waitText("FAC-2026-0001")
        // The first Encaisser opens the payment for the invoice; the second, pressed once the cash
        // account shows, confirms it.
        click("Encaisser")
        waitText("Caisse espèces")
        click("Encaisser")
        waitText("Facture soldée.")
        assertEquals(11_099.0, server.state.ops.single { it.kind == "debt_payment" }.amount, 0.0)
    }
}
