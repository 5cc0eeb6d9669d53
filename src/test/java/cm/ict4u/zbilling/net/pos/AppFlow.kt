/*
 * Compose UI tests subclass this to drive MainActivity under Robolectric against a PosStubServer
 * started on construction, with AndroidKeyStoreStandIn and ElitePrintService installed before the
 * rule launches the activity. The helpers build on each other: activate enters the server URL and
 * shop code, logIn adds the cashier and PIN, and openSession adds the opening cash. Each helper
 * waits for the text of the next screen before returning. endProcess tears the process-wide
 * singletons down, so the next test starts cold.
 */
package cm.ict4u.zbilling.net.pos

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.data.local.AppDatabase
import cm.ict4u.zbilling.net.pos.data.local.OfflineDatabase
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.stubs.AndroidKeyStoreStandIn
import cm.ict4u.zbilling.net.pos.stubs.ElitePrintService
import cm.ict4u.zbilling.net.pos.stubs.PosStubServer
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app as MainActivity joins it, over the stand-in server on a free loopback port, with the
 * device stand-ins in place before the activity starts. The steps walk the screens as a cashier.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
abstract class AppFlow {
    val server = PosStubServer()
    /**
     * start returns the base URL that activate types in, and the server is already listening when
     * the activity starts.
     */
    val url = server.start()
    val printer: ElitePrintService

    init {
        AndroidKeyStoreStandIn.install()
        // Property initializers and this init block run in declaration order, before the rule
        // below exists, so the activity only sees the installed printer and key store.
        printer = ElitePrintService.install(ApplicationProvider.getApplicationContext())
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * Each test ends the app's process: the activity (and its sync loop) first, then the server, the
     * database singletons and the offline state.
     */
    @After
    fun endProcess() {
        app.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        server.stop()
        listOf(AppDatabase::class.java, OfflineDatabase::class.java).forEach { type ->
            type.getDeclaredField("INSTANCE").apply { isAccessible = true; (get(null) as RoomDatabase?)?.close(); set(null, null) }
        }
        // Resets the process-wide reachability flag that offline tests leave down.
        NetworkStatus.reportReachable()
    }

    /**
     * Polls for up to 30 s until at least one node shows the text, either whole or, with part, as
     * a substring.
     */
    fun waitText(text: String, part: Boolean = false) = app.waitUntil(30_000) {
        app.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Presses the first match only, so where a label appears more than once the earliest node in
     * the tree is pressed.
     */
    fun click(text: String, part: Boolean = false) = app.onAllNodesWithText(text, substring = part).onFirst().performClick()

    fun activate() {
        click("Saisir le code manuellement")
        app.onNodeWithText("URL du serveur").performTextInput(url)
        app.onNodeWithText("Code boutique").performTextInput("DEMO01")
        click("Valider")
        waitText("Awa Ngono")
    }

    fun logIn() {
        activate()
        click("Awa Ngono")
        "123456".forEach { click(it.toString()) }
    }

    fun openSession(cash: String = "10000") {
        logIn()
        waitText("Démarrer la session")
        // The opening cash goes into the first editable field on the screen.
        app.onAllNodes(hasSetTextAction()).onFirst().performTextInput(cash)
        click("Démarrer la session")
        waitText("Panier")
    }
}
