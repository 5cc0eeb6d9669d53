/*
 * Drives the back-office screens reached from the till menu: creating and repricing an article,
 * recording an expense, closing the session with its Z report, choosing the printer type and
 * switching cashier. Each test starts from AppFlow's openSession or activate and moves through the
 * screens by their visible labels. It then checks both what the screen shows and what
 * PosStubServer's state or the printer recorded.
 */
package cm.ict4u.zbilling.net.pos

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterPreferences
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The dashboard's jobs, from the till as MainActivity joins them. */
class BackOfficeJobsTest : AppFlow() {
    /**
     * Editable fields are taken by their position among the nodes that accept text, so a test
     * breaks if a screen reorders its fields.
     */
    private fun field(index: Int) = app.onAllNodes(hasSetTextAction())[index]

    /**
     * Opens the menu and waits for its RACCOURCIS heading, so the shortcut exists before it is
     * clicked.
     */
    private fun menu(shortcut: String) {
        click("Menu")
        waitText("RACCOURCIS")
        click(shortcut)
    }

    @Test
    fun createAnArticleThenChangeItsPrice() {
        openSession()
        menu("Articles")
        click("+  Nouvel article")
        click("Choisir…")
        click("Boissons")
        click("Valider")
        field(0).performTextInput("Savon 200 g")
        field(1).performTextInput("750")
        click("Créer l'article")
        waitText("Article créé. Vous pouvez lui ajouter une photo.")
        // The server's own product object is kept, so the later price check reads the value the
        // save wrote into it.
        val soap = server.state.products.single { it.name == "Savon 200 g" }
        assertEquals(750.0, soap.price, 0.0)
        field(1).performTextReplacement("900")
        // The button stays off while the form reloads the categories after the creation.
        app.waitUntil(15_000) { app.onAllNodes(hasText("Enregistrer") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Enregistrer")
        waitText("Article enregistré.")
        assertEquals(900.0, soap.price, 0.0)
    }

    @Test
    fun recordAnExpenseThenSeeItInTheOperations() {
        openSession()
        menu("Caisse Express : recettes, dépenses, transferts")
        click("↑ Dépenses")
        waitText("↑ Nouvelle dépense")
        click("↑ Nouvelle dépense")
        click("Sélectionnez un compte")
        click("Caisse espèces")
        click("Choisir ou saisir un libellé")
        click("Achat de fournitures")
        click("Qui recevez-vous ?")
        app.onNodeWithText("Nom ou téléphone…").performTextInput("Jean")
        waitText("Jean Mbarga")
        click("Jean Mbarga")
        app.onNodeWithText("Montant (FCFA)").performTextInput("2500")
        // The button label repeats the 2500 entered, formatted as 2 500 FCFA, so this click also
        // checks that the amount reached the form.
        click("Décaisser 2 500 FCFA")
        click("Valider")
        // The operation reaches the server asynchronously; waiting for it first keeps the
        // Operations list from being read before it is recorded.
        app.waitUntil(15_000) { server.state.ops.isNotEmpty() }
        click("Opérations")
        waitText("Enregistrées (1)")
        app.onNodeWithText("Achat de fournitures").assertExists()
        assertEquals(2500.0, server.state.ops.single().amount, 0.0)
    }

    @Test
    fun closeTheSessionAndSeeTheZReport() {
        openSession("10000")
        waitText("Clôturer")
        click("Clôturer")
        waitText("Espèces théoriques en caisse")
        // Counting 12 000 against the 10 000 opening, with no sales made, yields the + 2 000 FCFA
        // the report is checked for below.
        field(0).performTextInput("12000")
        click("Fermer et imprimer le rapport Z", part = true)
        waitText("Rapport Z généré")
        app.onNodeWithText("+ 2 000 FCFA").assertExists()
        assertNotNull(server.state.sessions.single().end)
        // The session made no sales, so the Z report is the only thing printed.
        assertEquals(1, printer.printed.size)
    }

    @Test
    fun chooseThePrinterTypeInTheSettings() {
        activate()
        click("⚙")
        click("Configurer l'imprimante")
        click("ESC/POS USB")
        click("Retour")
        waitText("Imprimante : ESC/POS USB")
        // PrinterPreferences reads the stored choice, so this checks that the selection was
        // persisted and not only shown.
        assertEquals(PrinterType.USB, PrinterPreferences(app.activity).printerType)
    }

    @Test
    fun logOutFromTheDashboard() {
        openSession()
        waitText("Eau minérale 1,5 L")
        click("Eau minérale 1,5 L")
        waitText("Panier (1)", part = true)
        menu("Changer d'utilisateur")
        waitText("Paul Essomba")
        // Switching user leaves no token on the server.
        assertTrue(server.state.tokens.isEmpty())
        // The next cashier starts on an empty till.
        click("Paul Essomba")
        "567890".forEach { click(it.toString()) }
        waitText("Démarrer la session")
        // The second cashier opens a session with zero cash.
        field(0).performTextInput("0")
        click("Démarrer la session")
        waitText("Eau minérale 1,5 L")
        assertTrue(app.onAllNodesWithText("Panier (1)", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
