/*
 * Checks the dashboard's session figures, its offline badge and the wiring of every shortcut. Two
 * sales reach the server, then a third is made while the server is down so it stays on the
 * terminal. Each shortcut callback appends a tag to opened, so one ordered list proves both that
 * every button fires and which callback it is bound to.
 */
package cm.ict4u.zbilling.net.pos.ui.dashboard

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cm.ict4u.zbilling.net.pos.ui.StubScreenTest
import org.junit.Assert.assertEquals
import org.junit.Test

class DashboardScreenTest : StubScreenTest() {

    @Test
    fun sessionFiguresOfflineCountAndEveryShortcut() {
        // paid sums what the two online sales collected; it feeds the collected and expected-cash
        // figures below.
        val paid = sell("ct-1").paid + sell("ct-2").paid
        // The sale made while the server is down stays queued locally and must not count in the
        // session figures.
        serverDown()
        sell("ct-queued")
        serverUp()
        val opened = mutableListOf<String>()
        show {
            DashboardScreen(
                shop.uuid, shop.name, shop.address, "Awa Ngono", sales, offline,
                { opened += "offline" }, { opened += "sale" }, { opened += "holds" }, { opened += "history" },
                { opened += "unpaid" }, { opened += "articles" }, { opened += "finance" }, { opened += "operations" },
                { opened += "close:$it" }, { opened += "settings" }, { opened += "logout" },
            )
        }
        waitText("Session ouverte")
        compose.onNodeWithText("2").assertExists() // ventes de la session, sans la vente gardée sur le terminal
        compose.onNodeWithText("1").assertExists() // badge des ventes hors ligne
        // Formats like the screen: rounded to whole units, grouping comma replaced by a space,
        // e.g. 12345.6 gives "12 346".
        fun amount(value: Double) = "%,d".format(Math.round(value)).replace(',', ' ')
        compose.onNodeWithText(amount(paid)).assertExists() // encaissé
        // Expected cash is checked as an opening amount of 10 000 plus what was collected.
        compose.onNodeWithText(amount(10_000 + paid)).assertExists() // espèces attendues
        compose.onNodeWithText("1 vente gardée sur le terminal n'y figure pas encore.").assertExists()

        val labels = listOf(
            "Nouvelle vente", "Factures en attente", "Factures impayées", "Ventes hors ligne",
            "Caisse Express : recettes, dépenses, transferts", "Opérations de caisse de la session",
            "Historique des ventes", "Articles", "Paramètres du terminal", "Changer d'utilisateur", "Fermer la session",
        )
        // Clicking in list order must append tags in the same order; the scroll reaches shortcuts
        // below the fold.
        labels.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        // The close callback receives the uuid of the single open session.
        val session = server.state.sessions.single().uuid
        assertEquals(
            listOf("sale", "holds", "unpaid", "offline", "finance", "operations", "history", "articles", "settings", "logout", "close:$session"),
            opened,
        )
    }
}
