/*
 * Tests the unpaid invoices screen: a partial payment, a paging race, and amount checks made
 * before the server is called. invoice() reads the current remaining amount of FAC-2026-0001 from
 * the server and is called before and after each flow. openPayment renders the screen, opens the
 * payment form on the first invoice, replaces the amount and submits.
 */
package cm.ict4u.zbilling.net.pos.ui.invoices

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoice
import cm.ict4u.zbilling.net.pos.ui.StubScreenTest
import cm.ict4u.zbilling.net.pos.ui.invoiceRows
import cm.ict4u.zbilling.net.pos.ui.history.formatAmount
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UnpaidInvoicesScreenTest : StubScreenTest() {

    /**
     * single() fails if the search returns no invoice or several.
     */
    private fun invoice(): UnpaidInvoice = runBlocking { ok(sales.unpaidInvoices(shop.uuid, "FAC-2026-0001", 1)).invoices.single() }

    private fun openPayment(amount: String) {
        show { UnpaidInvoicesScreen(shop.uuid, "Démo Commerce SARL", shop.name, sales, printer, {}) }
        waitText("FAC-2026-0001")
        compose.onNodeWithText("Encaisser").performClick()
        waitText("Caisse espèces")
        // The field is cleared first because performTextInput appends to any text already there.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(amount)
        // The submit button may be below the form, hence the scroll.
        compose.onNodeWithText("Encaisser").performScrollTo().performClick()
    }

    @Test
    fun partPaymentLeavesTheRemainderAndPrintsIt() {
        val before = invoice().remaining
        openPayment("1000")
        waitText("Règlement enregistré")
        val left = formatAmount(before - 1000)
        // The confirmation shows the new remainder, e.g. remaining 1 500 minus 1 000 shows 500.
        compose.onNodeWithText("Reste à payer : $left FCFA").assertExists()
        compose.onNodeWithText("Imprimer le reçu").performClick()
        assertTrue("Reste a payer : $left" in waitPrinted())
        compose.onNodeWithText("Retour aux factures impayées").performClick()
        waitText("Reste à payer : $left FCFA")
        // 0.5 tolerance for rounding between the displayed and stored amounts.
        assertEquals(before - 1000, invoice().remaining, 0.5)
    }

    @Test
    fun pageAskedBeforeANewSearchIsDropped() {
        // 21 unpaid invoices: two pages.
        repeat(20) { sell("credit-$it", paid = 100.0) }
        val gate = CompletableDeferred<Unit>().also { backend.secondPage = it }
        show { UnpaidInvoicesScreen(shop.uuid, "Démo Commerce SARL", shop.name, sales, printer, {}) }
        waitText("FAC-2026-0001")
        // Scrolls the list until the load-more button is composed.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Afficher la suite"))
        compose.onNodeWithText("Afficher la suite").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("FAC-2026-0001")
        // The search result replaces the list while the second page is still held back.
        compose.waitUntil(30_000) { compose.invoiceRows() == 1 }
        gate.complete(Unit)
        compose.waitUntil(30_000) { backend.secondPageEnded }
        assertEquals(1, compose.invoiceRows())
    }

    @Test
    fun emptyAndOverPaymentAreRefusedBeforeTheServer() {
        val before = invoice().remaining
        // A blank amount must be refused with a prompt.
        openPayment(" ")
        compose.onNodeWithText("Indiquez le montant à encaisser.").assertExists()
        // One unit above the remainder, e.g. remaining 1 500 gives "1501".
        compose.onNode(hasSetTextAction()).performTextInput((before + 1).toLong().toString())
        compose.onNodeWithText("Encaisser").performScrollTo().performClick()
        compose.onNodeWithText("Le montant dépasse le reste à payer.").assertExists()
        // Zero tolerance: neither attempt reached the server.
        assertEquals(before, invoice().remaining, 0.0)
    }
}
