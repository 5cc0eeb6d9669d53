/*
 * Checks the held-sales list with one hold stored on the server ("Table 4", quantity 3) and one
 * kept on the terminal while the server was down ("Comptoir"). The local hold is listed first, so
 * index [1] of each repeated button targets the server hold for showing, resuming and deleting.
 * Showing opens a pro forma that is printed; resuming passes the hold to the callback; deleting
 * cancels it on the server.
 */
package cm.ict4u.zbilling.net.pos.ui.holds

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleDetail
import cm.ict4u.zbilling.net.pos.ui.StubScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HoldListScreenTest : StubScreenTest() {

    @Test
    fun listsServerAndLocalHoldsThenShowsPrintsResumesAndCancels() {
        runBlocking {
            // Stored on the server while it is up.
            ok(sales.hold(shop.uuid, cart(quantity = 3), null, "Table 4", totals(cart(quantity = 3))))
            serverDown()
            // Made while the server is down, so it stays local; the server is brought back before
            // the screen is shown.
            ok(sales.hold(shop.uuid, cart(), null, "Comptoir", totals(cart())))
        }
        serverUp()
        var resumed: HeldSaleDetail? = null
        show { HoldListScreen(shop.uuid, "Démo Commerce SARL", shop.name, "Awa Ngono", sales, printer, { resumed = it }, {}) }
        waitText("Table 4")
        // The local hold comes first, with its notice.
        compose.onNodeWithText("Comptoir").assertExists()
        compose.onNodeWithText("Sur ce terminal · envoyée au serveur au retour du réseau").assertExists()

        compose.onAllNodesWithText("Montrer")[1].performClick()
        waitText("PRO FORMA", part = true)
        compose.onNodeWithText("Imprimer").performClick()
        val proForma = waitPrinted()
        // "3 x 500 = 1 500" checks the line format for quantity 3 at a unit price of 500.
        assertTrue("PRO FORMA" in proForma && "Awa Ngono" in proForma && "3 x 500 = 1 500" in proForma)
        compose.onNodeWithText("Fermer").performClick()

        compose.onAllNodesWithText("Reprendre")[1].performClick()
        compose.waitUntil(30_000) { resumed != null }
        assertEquals("Table 4", resumed!!.ref.label)
        // The resumed hold keeps its quantity of 3.
        assertEquals(listOf(3.0), resumed!!.lines.map { it.quantity })

        compose.onAllNodesWithContentDescription("Supprimer")[1].performClick()
        compose.onNodeWithText("Supprimer cette attente").assertExists()
        compose.onNodeWithText("Supprimer").performClick()
        // Waits until the server hold is gone while the local one is still listed.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("Table 4").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Comptoir").fetchSemanticsNodes().isNotEmpty()
        }
        // The hold stays on the server with status cancelled instead of being removed.
        assertEquals("cancelled", server.state.holds.single().status)
    }
}
