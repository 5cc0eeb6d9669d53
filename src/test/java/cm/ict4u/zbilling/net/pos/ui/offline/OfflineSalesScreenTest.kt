/*
 * Drives the offline-sales screen through queueing, refusal, retry and printing. Two sales are
 * queued while the server is down, and the second one's cart holds an item that the server refuses
 * as unknown. Once the server is back, a single send delivers one sale and rejects the other.
 * Adding that item to the stub server's state and retrying delivers the second sale, so both rows
 * then show a receipt. Printing one of them yields receipt text.
 */
package cm.ict4u.zbilling.net.pos.ui.offline

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cm.ict4u.zbilling.net.pos.ui.StubScreenTest
import cm.ict4u.zbilling.net.pos.stubs.PosStubState
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineSalesScreenTest : StubScreenTest() {

    @Test
    fun queuedSalesAreSentRefusedOneRetriedAndReceiptPrinted() {
        serverDown()
        val good = sell("ct-good")
        sell("ct-bad", cart("gone-item"))
        serverUp()
        show { OfflineSalesScreen(shop.uuid, "Démo Commerce SARL", shop.name, auth.currentUserUuid(), offline, printer, {}) }
        waitText("2 ventes à envoyer")
        compose.onAllNodesWithText("À envoyer").assertCountEquals(2)

        compose.onNodeWithText("Envoyer maintenant").performClick()
        waitText("Envoyées : 1 · refusées : 1 · restantes : 0.")
        compose.onNodeWithText("Envoyée · reçu ${good.reference}").assertExists()
        waitText("Refusée par le serveur")
        compose.onNodeWithText("Article inconnu", substring = true).assertExists()

        // The cause is mended on the server, then the sale is sent again.
        server.state.products += PosStubState.Product("gone-item", "p-gone", "Article", null, null, 500.0, null, false, 0.0, emptyList())
        compose.onNodeWithText("Réessayer").performClick()
        waitText("1 vente envoyée au serveur.")
        compose.onAllNodesWithText("Envoyée · reçu", substring = true).assertCountEquals(2)

        // Both rows now have receipts, so the first Imprimer button is enough. The check looks
        // only for text expected on any sale receipt.
        compose.onAllNodesWithText("Imprimer")[0].performClick()
        val receipt = waitPrinted()
        assertTrue("FACTURE" in receipt && "Awa Ngono" in receipt)
    }
}
