/*
 * Builds the app's single navigation graph: it picks a start screen from the remembered shop and
 * user, keeps a back stack of NavKey destinations, and maps each key type to its screen through
 * callbacks that push, pop or reset that stack. The cart state (items, customer, held-sale
 * reference, restore id) is held here, above the entries, so the till and the held-sales list
 * share it and it survives while the till is off the stack. Logout wipes it. Login goes through
 * onLoggedIn, which first asks whether a cash session is open and then chooses between session
 * opening and the till.
 */
package cm.ict4u.zbilling.net.pos

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.AuthRepository
import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.data.repository.CustomersRepository
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.CartItem
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleRef
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.ui.articles.ArticleFormScreen
import cm.ict4u.zbilling.net.pos.ui.articles.ArticlesScreen
import cm.ict4u.zbilling.net.pos.ui.auth.PinScreen
import cm.ict4u.zbilling.net.pos.ui.auth.PosUserPickerScreen
import cm.ict4u.zbilling.net.pos.ui.auth.ShopCodeScreen
import cm.ict4u.zbilling.net.pos.ui.dashboard.DashboardScreen
import cm.ict4u.zbilling.net.pos.ui.finance.FinanceOperationsScreen
import cm.ict4u.zbilling.net.pos.ui.finance.FinanceQuickEntryScreen
import cm.ict4u.zbilling.net.pos.ui.history.SaleDetailScreen
import cm.ict4u.zbilling.net.pos.ui.history.SaleHistoryScreen
import cm.ict4u.zbilling.net.pos.ui.holds.HoldListScreen
import cm.ict4u.zbilling.net.pos.ui.invoices.UnpaidInvoicesScreen
import cm.ict4u.zbilling.net.pos.ui.offline.OfflineSalesScreen
import cm.ict4u.zbilling.net.pos.ui.pos.PosHomeScreen
import cm.ict4u.zbilling.net.pos.ui.session.SessionCloseScreen
import cm.ict4u.zbilling.net.pos.ui.session.SessionOpenScreen
import cm.ict4u.zbilling.net.pos.ui.session.ZReportScreen
import cm.ict4u.zbilling.net.pos.ui.settings.DiagnosticScreen
import cm.ict4u.zbilling.net.pos.ui.settings.PrinterSettingsScreen

import kotlinx.coroutines.launch

@Composable
fun MainNavigation(
    authRepository: AuthRepository,
    catalogRepository: CatalogRepository,
    salesRepository: SalesRepository,
    customersRepository: CustomersRepository,
    offlineSalesRepository: OfflineSalesRepository,
    financeRepository: FinanceRepository,
    printerManager: PrinterManager,
) {
    // Computed once, on first composition. For example, with a remembered shop but no remembered
    // user, the first branch yields null and the second gives PosUserPicker. The same value is
    // reused when the till finds no session.
    val initial: NavKey = remember {
        // au démarrage : d'abord la boutique et l'utilisateur mémorisés
        authRepository.lastShopAndUser()?.let { (shop, user) ->
            Pin(shop.uuid, shop.name, user.uuid, user.fullname)
        } ?:
        // puis la boutique mémorisée seule
        authRepository.resumeLastKnownShop()?.let { shop ->
            PosUserPicker(shop.uuid, shop.name, projectName = shop.projectName)
        } ?: ShopCode
    }

    val backStack = rememberNavBackStack(initial)
    val scope = rememberCoroutineScope()
    // État du panier partagé entre l'écran de caisse et la liste des ventes en attente
    val cartItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    // The customer and held-sale reference are set by the till through its setters and by the
    // held-sales restore callback. They are cleared together with the cart on logout.
    val customer = remember { mutableStateOf<Customer?>(null) }
    val heldSaleRef = remember { mutableStateOf<HeldSaleRef?>(null) }
    // Set to the restored held sale's uuid and set back to null by the till's callback, so it
    // works as a one-shot signal to the till.
    val restoreHeldId = remember { mutableStateOf<String?>(null) }
    // System back only pops; removeLastOrNull does nothing on an empty stack. The trailing Unit
    // gives the lambda a Unit result.
    val onBack = { backStack.removeLastOrNull(); Unit }

    // PosHome reads the session from authRepository; the shop is only used to check the cash
    // session. Clearing the stack keeps back from returning to the PIN screen.
    fun onLoggedIn(session: AuthSession) {
        // The check suspends, so navigation waits until it returns. The PIN screen stays on the
        // stack until then.
        scope.launch {
            // Sans session de caisse ouverte (ni ouverture hors ligne en attente), on ouvre la caisse.
            // Hors ligne, la vérification échoue et la caisse s'affiche.
            val open = salesRepository.hasOpenSession(session.shop.uuid)
            // Opening is forced only when the server answers Success(false) and no offline opening
            // is queued. Success(true), any non-Success result, or a pending offline opening all
            // lead to the till.
            val mustOpen = open is ApiResult.Success && !open.data &&
                !offlineSalesRepository.hasPendingOpening(session.shop.uuid)
            // Resolves to the top-level three-parameter onLoggedIn, not to this one-parameter
            // local function.
            onLoggedIn(backStack, session, mustOpen)
        }
    }

    NavDisplay(
        backStack = backStack,
        onBack = onBack,
        entryProvider = entryProvider {
            entry<ShopCode> {
                // A found shop is pushed on top of ShopCode, so back from the user picker returns
                // to code entry.
                ShopCodeScreen(
                    authRepository,
                    { shop -> backStack.add(PosUserPicker(shop.uuid, shop.name, shop.address, shop.projectName)) },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<PosUserPicker> { key ->
                PosUserPickerScreen(
                    key.shopUuid,
                    key.shopName,
                    key.shopAddress,
                    key.projectName,
                    authRepository,
                    { posUser ->
                        backStack.add(Pin(key.shopUuid, key.shopName, posUser.uuid, posUser.fullname))
                    },
                    { backStack.add(Settings) },
                    {
                        // The remembered pair is forgotten before the reset, so the next start
                        // does not compute Pin for the old shop. Clearing the stack stops back
                        // from reaching the previous shop.
                        authRepository.forgetLastShopAndUser()
                        backStack.clear()
                        backStack.add(ShopCode)
                    },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            // ::onLoggedIn here refers to the local one-parameter function, which runs the session
            // check.
            entry<Pin> { key ->
                PinScreen(
                    key.shopUuid,
                    key.shopName,
                    key.posUserUuid,
                    key.posUserFullname,
                    authRepository,
                    ::onLoggedIn,
                    {
                        authRepository.forgetLastShopAndUser()
                        backStack.clear()
                        backStack.add(ShopCode)
                    },
                    {
                        // sans écran précédent, on revient au choix de l'utilisateur
                        if (backStack.size > 1) {
                            backStack.removeLastOrNull()
                        } else {
                            backStack.clear()
                            backStack.add(PosUserPicker(key.shopUuid, key.shopName))
                        }
                    },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<SessionOpen> { key ->
                SessionOpenScreen(
                    key.shopUuid,
                    key.shopName,
                    salesRepository,
                    {
                        scope.launch {
                            // A failed catalog sync is swallowed so opening still reaches the
                            // till. The sync finishes before the stack changes, and clearing it
                            // stops back from returning to session opening.
                            runCatching { catalogRepository.sync(key.shopUuid) }
                            backStack.clear()
                            backStack.add(PosHome)
                        }
                    },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<PosHome> {
                // The session is read once when the entry is first composed and is not re-read if
                // it changes while the entry stays shown.
                val session = remember { authRepository.currentSessionOrNull() }
                if (session != null) {
                    // The till gets the shared cart values together with their setters. Writing
                    // through a setter recomposes this entry with the new value.
                    PosHomeScreen(
                        session,
                        catalogRepository,
                        salesRepository,
                        customersRepository,
                        offlineSalesRepository,
                        printerManager,
                        cartItems.value,
                        { cartItems.value = it },
                        customer.value,
                        { customer.value = it },
                        heldSaleRef.value,
                        { heldSaleRef.value = it },
                        restoreHeldId.value,
                        { restoreHeldId.value = null },
                        {
                            // Only the Dashboard key carries the shop address, taken from the
                            // session.
                            backStack.add(Dashboard(session.shop.uuid, session.shop.name, session.shop.address))
                        },
                        { backStack.add(HoldList(session.shop.uuid)) },
                        { backStack.add(OfflineSales(session.shop.uuid, session.shop.name)) },
                        { sessionUuid -> backStack.add(SessionClose(session.shop.uuid, sessionUuid)) },
                        Modifier.fillMaxSize().safeDrawingPadding(),
                    )
                } else {
                    // sans session, retour à l'écran de départ
                    LaunchedEffect(Unit) {
                        // The reset runs in an effect rather than during composition. It returns
                        // to the start key computed at launch, which may be Pin, PosUserPicker or
                        // ShopCode.
                        backStack.clear()
                        backStack.add(initial)
                    }
                }
            }
            entry<OfflineSales> { key ->
                val session = remember { authRepository.currentSessionOrNull() }
                // The first name falls back to the key's shop name when there is no session or it
                // has no project name.
                OfflineSalesScreen(
                    key.shopUuid,
                    session?.shop?.projectName ?: key.shopName,
                    key.shopName,
                    authRepository.currentUserUuid(),
                    offlineSalesRepository,
                    printerManager,
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<Settings> {
                // Settings can be reached from the user picker before login, so the screen is
                // given the base URL rather than a session.
                DiagnosticScreen(
                    printerManager,
                    authRepository.currentBaseUrl(),
                    { backStack.removeLastOrNull() },
                    { backStack.add(PrinterSettings) },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<PrinterSettings> {
                PrinterSettingsScreen(
                    printerManager,
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<Dashboard> { key ->
                val session = remember { authRepository.currentSessionOrNull() }
                // With no session, the user name shown is an empty string.
                DashboardScreen(
                    key.shopUuid,
                    key.shopName,
                    key.shopAddress,
                    session?.userFullname ?: "",
                    salesRepository,
                    offlineSalesRepository,
                    { backStack.add(OfflineSales(key.shopUuid, key.shopName)) },
                    { backStack.removeLastOrNull() },
                    { backStack.add(HoldList(key.shopUuid)) },
                    { backStack.add(SaleHistory(key.shopUuid, key.shopName)) },
                    { backStack.add(UnpaidInvoices(key.shopUuid, key.shopName)) },
                    { backStack.add(Articles(key.shopUuid)) },
                    { backStack.add(FinanceQuickEntry(key.shopUuid)) },
                    { backStack.add(FinanceOperations(key.shopUuid)) },
                    { sessionUuid -> backStack.add(SessionClose(key.shopUuid, sessionUuid)) },
                    { backStack.add(Settings) },
                    {
                        // Logout finishes before the cart is wiped and the stack is reset. The
                        // picker for the same shop is rebuilt with its address but no project
                        // name.
                        scope.launch {
                            authRepository.logout()
                            // The next user starts on an empty till.
                            cartItems.value = emptyList()
                            customer.value = null
                            heldSaleRef.value = null
                            restoreHeldId.value = null
                            backStack.clear()
                            backStack.add(PosUserPicker(key.shopUuid, key.shopName, key.shopAddress))
                        }
                    },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            // The tab and the local id for editing come from the key. Without a session the entry
            // pops itself in an effect.
            entry<FinanceQuickEntry> { key ->
                val session = remember { authRepository.currentSessionOrNull() }
                if (session != null) {
                    FinanceQuickEntryScreen(
                        session,
                        key.tab,
                        key.editLocalId,
                        financeRepository,
                        salesRepository,
                        printerManager,
                        { backStack.add(FinanceOperations(key.shopUuid)) },
                        { backStack.removeLastOrNull() },
                        Modifier.fillMaxSize().safeDrawingPadding(),
                    )
                } else {
                    LaunchedEffect(Unit) { backStack.removeLastOrNull() }
                }
            }
            entry<FinanceOperations> { key ->
                val session = remember { authRepository.currentSessionOrNull() }
                if (session != null) {
                    FinanceOperationsScreen(
                        session,
                        financeRepository,
                        offlineSalesRepository,
                        printerManager,
                        { backStack.add(FinanceQuickEntry(key.shopUuid)) },
                        { localId -> backStack.add(FinanceQuickEntry(key.shopUuid, editLocalId = localId)) },
                        { backStack.removeLastOrNull() },
                        Modifier.fillMaxSize().safeDrawingPadding(),
                    )
                } else {
                    // This is the same fallback as for quick entry: with no session the entry
                    // removes itself.
                    LaunchedEffect(Unit) { backStack.removeLastOrNull() }
                }
            }
            entry<HoldList> { key ->
                val session = remember { authRepository.currentSessionOrNull() }
                HoldListScreen(
                    key.shopUuid,
                    session?.shop?.projectName ?: session?.shop?.name ?: "",
                    session?.shop?.name ?: "",
                    session?.userFullname,
                    salesRepository,
                    printerManager,
                    { detail ->
                        scope.launch {
                            // recharge le panier en attente dans l'écran de caisse
                            cartItems.value = catalogRepository.cartItemsFor(key.shopUuid, detail.lines)
                            customer.value = detail.customer
                            heldSaleRef.value = detail.ref
                            restoreHeldId.value = detail.ref.uuid
                            backStack.removeLastOrNull()
                        }
                    },
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<UnpaidInvoices> { key ->
                val session = remember { authRepository.currentSessionOrNull() }
                UnpaidInvoicesScreen(
                    key.shopUuid,
                    session?.shop?.projectName ?: key.shopName,
                    key.shopName,
                    salesRepository,
                    printerManager,
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<Articles> { key ->
                ArticlesScreen(
                    key.shopUuid,
                    catalogRepository,
                    { backStack.add(ArticleForm(key.shopUuid)) },
                    { uuid -> backStack.add(ArticleForm(key.shopUuid, uuid)) },
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<ArticleForm> { key ->
                ArticleFormScreen(
                    key.shopUuid,
                    key.productUuid,
                    catalogRepository,
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<SaleHistory> { key ->
                SaleHistoryScreen(
                    key.shopUuid,
                    salesRepository,
                    { saleUuid ->
                        backStack.add(SaleHistoryDetail(key.shopUuid, saleUuid, key.shopName))
                    },
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<SaleHistoryDetail> { key ->
                val session = remember { authRepository.currentSessionOrNull() }
                SaleDetailScreen(
                    key.shopUuid,
                    key.saleUuid,
                    session?.shop?.projectName ?: key.shopName,
                    key.shopName,
                    salesRepository,
                    printerManager,
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<SessionClose> { key ->
                SessionCloseScreen(
                    key.shopUuid,
                    key.sessionUuid,
                    salesRepository,
                    offlineSalesRepository,
                    printerManager,
                    {
                        // The offline-sales key takes the shop name from the current session, or
                        // an empty string if there is none.
                        backStack.add(
                            OfflineSales(
                                key.shopUuid,
                                authRepository.currentSessionOrNull()?.shop?.name ?: "",
                            ),
                        )
                    },
                    { closedSessionUuid, countedCash ->
                        backStack.removeLastOrNull()
                        // The close screen is popped before the Z report is pushed, so back from
                        // the report skips the closed session and lands on the entry below.
                        backStack.add(ZReport(key.shopUuid, closedSessionUuid, countedCash))
                    },
                    { backStack.removeLastOrNull() },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
            entry<ZReport> { key ->
                val session = remember { authRepository.currentSessionOrNull() }
                ZReportScreen(
                    key.shopUuid,
                    key.sessionUuid,
                    salesRepository,
                    printerManager,
                    key.countedCash,
                    {
                        // This uses the session captured when the report entry was first composed.
                        // With a session the stack becomes only the till, without one only
                        // ShopCode.
                        backStack.clear()
                        if (session != null) {
                            backStack.add(PosHome)
                        } else {
                            backStack.add(ShopCode)
                        }
                    },
                    Modifier.fillMaxSize().safeDrawingPadding(),
                )
            }
        },
    )
}

/**
 * After login: the till, or the cash-session opening when [mustOpen]. Clearing the stack keeps back
 * from returning to the PIN screen.
 */
internal fun onLoggedIn(backStack: NavBackStack<NavKey>, session: AuthSession, mustOpen: Boolean = false) {
    // Clearing first leaves exactly one entry, so back from it leaves the stack empty rather than
    // returning to the PIN screen.
    backStack.clear()
    // When mustOpen is true, the shop uuid and name are passed to the session-opening screen.
    // Otherwise the till reads the session from the repository itself.
    backStack.add(if (mustOpen) SessionOpen(session.shop.uuid, session.shop.name) else PosHome)
}
