/*
 * Runs the finance quick-entry and operations screens end to end under Robolectric, with a tall
 * screen qualifier so long forms fit. setUp signs in, opens a session with zero cash, loads the
 * finance accounts and builds a PrinterManager. Tests seed entries through record, render a
 * screen, drive it with text-based helpers that wait up to 30 s for nodes, and assert on the stub
 * server's ops and balances and on the local unsent queue. serverDown and serverUp flip the
 * backend and NetworkStatus together so the repositories either send or queue.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.CompanySettings
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.FinanceAccount
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.Product
import cm.ict4u.zbilling.net.pos.domain.model.computeSaleTotals
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.stubs.ElitePrintService
import cm.ict4u.zbilling.net.pos.ui.StubBackend
import cm.ict4u.zbilling.net.pos.ui.StubBackend.Companion.ok
import cm.ict4u.zbilling.net.pos.ui.invoiceRows
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The two finance screens over the repositories and the stand-in POS server on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class FinanceScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = StubBackend()
    private val server = backend.server
    /**
     * A getter, so each read sees the server's current list instead of a snapshot taken at
     * construction.
     */
    private val ops get() = server.state.ops
    private val offline = backend.offline
    private val finance = backend.finance
    private val sales = backend.sales
    private lateinit var session: AuthSession
    private lateinit var printer: PrinterManager
    private lateinit var accounts: List<FinanceAccount>
    /**
     * Reads the session set in setUp; touching it before setUp runs throws because session is
     * lateinit.
     */
    private val shop get() = session.shop.uuid

    @Before
    fun setUp() = runBlocking {
        session = backend.login()
        ok(sales.openSession(shop, mapOf(CASH to 0.0), null))
        accounts = ok(finance.context(shop)).accounts
        printer = PrinterManager(app)
    }

    // The in-memory database is left open: the screens still collect from it until the rule ends.
    @After
    fun tearDown() = backend.down()

    /**
     * The backend stops answering and NetworkStatus is told the server is unreachable, so both
     * transport and status agree.
     */
    private fun serverDown() { backend.down(); NetworkStatus.reportUnreachable() }
    private fun serverUp() { backend.up(); NetworkStatus.reportReachable() }

    /** Records through the repository (queued when the server is down); it becomes a favourite. */
    private fun record(type: OpType, amount: Long, name: String, partner: String = JEAN, account: String = CASH): FinanceOperation =
        runBlocking {
            // first throws if no loaded account has the given uuid.
            val acc = accounts.first { it.uuid == account }
            // The client token is built from name and amount, e.g. "ct-Taxi-800", so two records
            // with the same name and amount in one test share a token.
            ok(finance.record(shop, "ct-$name-$amount", acc, type, amount, name, null, Customer(partner, "Contact", null), null, null, false, "Awa"))
        }

    /**
     * tab picks the opening tab ("credit", "debit", "wallet", "transfer" or null); edit is the
     * localId of a queued entry to correct.
     */
    private fun quickEntry(tab: String?, edit: String? = null) = compose.setContent {
        FinanceQuickEntryScreen(session, tab, edit, finance, sales, printer, {}, {})
    }

    private fun operations() = compose.setContent {
        FinanceOperationsScreen(session, finance, offline, printer, {}, {}, {})
    }

    /**
     * Waits until at least one node has the text (sub enables substring match) and returns the
     * first, since a label can appear in several places; waitUntil throws on timeout.
     */
    private fun node(text: String, sub: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, sub).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, sub).onFirst()
    }

    private fun tap(text: String, sub: Boolean = false) { node(text, sub).performClick() }
    /**
     * Types an amount on the on-screen keypad, one digit key per character.
     */
    private fun keys(digits: String) = digits.forEach { tap(it.toString()) }
    private fun until(check: () -> Boolean) = compose.waitUntil(30_000) { check() }
    /**
     * Matching only inside a dialog picks the confirm button over a same-named button behind it.
     */
    private fun confirmDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Takes one snapshot of the unsent-operations flow.
     */
    private fun unsent() = runBlocking { finance.unsentOperations(shop).first() }

    /** A new income into the cash account, paying a sale invoice: the picker opens. */
    private fun openSaleInvoicePicker() {
        quickEntry("credit")
        tap("↓ Nouvelle recette")
        tap("Sélectionnez un compte")
        tap("Caisse espèces")
        tap("Choisir ou saisir un libellé")
        tap("Encaisser une facture de vente")
    }

    @Test
    fun expenseWithChosenLabelAndNewlyCreatedContact() {
        quickEntry("debit")
        tap("↑ Nouvelle dépense")
        tap("Sélectionnez un compte")
        tap("Caisse espèces")
        tap("Choisir ou saisir un libellé")
        tap("Achat de fournitures")
        tap("Qui recevez-vous ?")
        // The typed name matches no contact, so "+ Nouveau contact" creates one, here with a phone
        // number.
        node("Nom ou téléphone…").performTextInput("Menuisier Kamga")
        tap("+ Nouveau contact")
        compose.onNode(hasText("Téléphone") and hasSetTextAction()).performTextInput("690000000")
        tap("Créer")
        node("Montant (FCFA)").performTextInput("2500")
        // The submit button shows the formatted amount; Valider completes it.
        tap("Décaisser 2 500 FCFA")
        tap("Valider")
        until { ops.any { it.name == "Achat de fournitures" } }
        // single() proves only this expense reached the server.
        val op = ops.single()
        assertEquals(listOf("expense", "debit", CASH), listOf(op.kind, op.opType, op.accountUuid))
        assertEquals(2500.0, op.amount, 0.0)
        assertEquals("Menuisier Kamga", server.state.contact(op.partnerUuid)!!.fullname)
    }

    @Test
    fun incomeFromAFavouriteByKeypadThenPinned() {
        // The seeded income becomes a favourite that the credit tab shows as a shortcut.
        record(OpType.Credit, 2000, "Apport du gérant")
        quickEntry("credit")
        tap("Apport du gérant")
        keys("3000")
        tap("Encaisser 3 000 FCFA")
        // Two ops: the seeded 2 000 and the keyed 3 000, in that order.
        until { ops.size == 2 }
        assertEquals(listOf(2000.0, 3000.0), ops.map { it.amount })
        // Pinning is confirmed both on the server and by the button switching to Désépingler.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Épingler").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Épingler").onFirst().performClick()
        until { server.state.pinnedFavorites.values.any { it.name == "Apport du gérant" } }
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Désépingler").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun walletDepositIntoTheCashAccount() {
        quickEntry("wallet")
        tap("Portefeuille Jean Mbarga")
        tap("↓ Dépôt")
        keys("1000")
        tap("Dépôt 1 000 FCFA")
        // The deposit yields two server ops; the expected values imply cash went from 50 000 to 51
        // 000.
        until { ops.size == 2 }
        assertEquals(4000.0, server.state.balance(WALLET), 0.0)
        assertEquals(51_000.0, server.state.balance(CASH), 0.0)
    }

    @Test
    fun transferBetweenTwoAccounts() {
        quickEntry("transfer")
        tap("⇄ Autre nouveau transfert (tous les comptes)")
        tap("Compte destination")
        tap("Orange Money")
        keys("5000")
        tap("Transférer 5 000 FCFA")
        until { ops.size == 2 }
        // Cash falls by the 5 000 moved, from 50 000 to 45 000, and Orange Money rises to 25 000.
        assertEquals(45_000.0, server.state.balance(CASH), 0.0)
        assertEquals(25_000.0, server.state.balance(MOBILE), 0.0)
    }

    @Test
    fun customerThenSupplierInvoicePaidFromTheLabelList() {
        openSaleInvoicePicker()
        tap("FAC-2026-0001")
        // Substring match because the button label continues with the amount.
        tap("Encaisser ", sub = true)
        tap("Valider")
        until { ops.any { it.invoiceUuid == SALE_INVOICE } }

        // Stays on the same screen and switches to the expenses tab.
        tap("↑ Dépenses")
        tap("↑ Nouvelle dépense")
        tap("Sélectionnez un compte")
        tap("Banque Atlantique")
        tap("Choisir ou saisir un libellé")
        tap("Régler une facture fournisseur")
        tap("ACH-2026-0001")
        // The amount comes from the chosen invoice, so the button already reads 60 000 with
        // nothing typed.
        tap("Décaisser 60 000 FCFA")
        tap("Valider")
        until { ops.any { it.invoiceUuid == PURCHASE_INVOICE } }
        assertEquals(60_000.0, ops.single { it.invoiceUuid == PURCHASE_INVOICE }.amount, 0.0)
    }

    @Test
    fun invoicePageAskedBeforeANewSearchIsDropped() {
        // 21 unpaid sale invoices: two pages.
        val cart = listOf(CartItem(Product(WATER, null, "Eau", null, null, 500.0, false, 0.0, 0.0, null, emptyList()), 1))
        val totals = computeSaleTotals(cart, CompanySettings(), null)
        // These 20 credit sales plus the invoice already on the server make 21 rows.
        repeat(20) {
            runBlocking { ok(sales.createSale(shop, "credit-$it", cart, emptyList(), JEAN, totals, "Jean Mbarga", "Awa", credit = true, dueDate = "2026-12-31")) }
        }
        // The stub holds the second page back until gate completes, so a search can start while
        // that page is in flight.
        val gate = CompletableDeferred<Unit>().also { backend.secondPage = it }
        openSaleInvoicePicker()
        tap("Charger plus")
        node("N° ou client…").performTextInput("FAC-2026-0001")
        until { compose.invoiceRows() == 1 }
        gate.complete(Unit)
        until { backend.secondPageEnded }
        // Once the late page has finished, the list must still show the single search result, so
        // the stale page was discarded, not appended.
        assertEquals(1, compose.invoiceRows())
    }

    @Test
    fun offlineEntryIsQueuedThenSentByTheSharedSync() {
        record(OpType.Credit, 2000, "Apport du gérant")
        quickEntry("credit")
        // The favourite is rendered while online before the server is cut.
        node("Apport du gérant")
        serverDown()
        tap("Apport du gérant")
        keys("1500")
        tap("Encaisser 1 500 FCFA")
        until { unsent().size == 1 }
        serverUp()
        // The shared sync sends the queued entry; on the server it carries an offline reference,
        // and the queue empties.
        runBlocking { offline.sync(shop) }
        assertEquals(1500.0, ops.last().amount, 0.0)
        assertTrue(ops.last().offlineReference != null)
        assertTrue(unsent().isEmpty())
    }

    @Test
    fun sessionTotalsDetailAndPrintedVoucher() {
        // A fake print service captures printed text; idling the main looper lets work posted by
        // printer.start run before printing.
        val service = ElitePrintService.install(app)
        printer.start()
        shadowOf(Looper.getMainLooper()).idle()
        record(OpType.Credit, 3000, "Apport du gérant")
        record(OpType.Debit, 1000, "Taxi", GROSSISTE)
        operations()
        node("Enregistrées (2)")
        // 3 000 income minus 1 000 expense gives a net of 2 000.
        node("2 000") // net
        tap("Apport du gérant")
        node("Libellé")
        tap("Imprimer le reçu")
        node("Reçu envoyé à l'imprimante")
        val voucher = service.printed.single()
        // The voucher text is matched without accents, and the voucher is passed as the failure
        // message.
        assertTrue(voucher, "BON D'ENCAISSEMENT" in voucher && "3 000 FCFA" in voucher && "Apport du gerant" in voucher)
    }

    @Test
    fun refusedQueuedEntriesAreResentWithNegativeAllowedOrDeleted() {
        serverDown()
        record(OpType.Debit, 60_000, "Gros achat")
        record(OpType.Debit, 70_000, "Autre achat")
        serverUp()
        runBlocking { offline.sync(shop) }
        // The server refused both queued debits, so nothing landed and both remain in the queue.
        assertTrue(ops.isEmpty())
        operations()
        node("Solde insuffisant — votre caisse n'a pas suffisamment d'argent.")
        // Resending one entry with overdraft allowed puts one op on the server while the other
        // stays queued.
        tap("Autoriser le négatif et renvoyer")
        until { ops.size == 1 && unsent().size == 1 }
        tap("Supprimer")
        // "Supprimer" is both the row button and the dialog button, so the confirmation is matched
        // inside the dialog.
        confirmDialog("Supprimer")
        until { unsent().isEmpty() }
        assertEquals(1, ops.size)
    }

    @Test
    fun queuedEntryEditedIsReplacedByTheCorrection() {
        serverDown()
        val queued = record(OpType.Debit, 800, "Taxi", GROSSISTE)
        serverUp()
        // Opens the queued entry for correction by its localId.
        quickEntry(null, edit = queued.localId)
        node("Montant (FCFA)").performTextReplacement("900")
        tap("Décaisser 900 FCFA")
        tap("Valider")
        until { ops.any { it.name == "Taxi" } }
        // single() shows the correction replaced the queued entry instead of adding a second op.
        assertEquals(900.0, ops.single().amount, 0.0)
        until { unsent().isEmpty() }
    }

    @Test
    fun emptyAmountAndOverdraftOnACashAccountAreRefused() {
        record(OpType.Debit, 1000, "Transport marchandises", GROSSISTE)
        quickEntry("debit")
        tap("Transport marchandises")
        // With no amount typed the submit button is disabled.
        node("Décaisser 0 FCFA").assertIsNotEnabled()
        keys("60000")
        tap("Décaisser 60 000 FCFA")
        node("Solde insuffisant sur « Caisse espèces »", sub = true)
        // The overdraft is refused on the screen, so only the seeded expense exists on the server.
        assertEquals(1, ops.size)
    }

    /**
     * Fixed uuids that the tests compare with ids in the stub server's data.
     */
    private companion object {
        const val CASH = "5b1a0c2e-0006-4000-8000-000000000001"
        const val MOBILE = "5b1a0c2e-0006-4000-8000-000000000002"
        const val JEAN = "5b1a0c2e-0007-4000-8000-000000000001"
        const val WATER = "5b1a0c2e-0004-4000-8000-000000000001"
        const val GROSSISTE = "5b1a0c2e-0007-4000-8000-000000000003"
        const val WALLET = "5b1a0c2e-0008-4000-8000-000000000001"
        const val SALE_INVOICE = "5b1a0c2e-0009-4000-8000-000000000001"
        const val PURCHASE_INVOICE = "5b1a0c2e-0010-4000-8000-000000000001"
    }
}
