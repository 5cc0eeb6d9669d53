/*
 * Drives the sign-in flow screens under Robolectric against a StubBackend: shop-code entry, the
 * cashier picker, the PIN pad and the session-opening form. Each test seeds data with runBlocking
 * calls on the backend, renders one composable with setContent, and records the screen's
 * completion callback in a local var. It then waits on that var or on text before checking backend
 * state such as backend.auth or backend.server.state. The backend lives for one test and is closed
 * in tearDown.
 */
package cm.ict4u.zbilling.net.pos.ui.auth

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.PosUser
import cm.ict4u.zbilling.net.pos.domain.model.Shop
import cm.ict4u.zbilling.net.pos.ui.StubBackend
import cm.ict4u.zbilling.net.pos.ui.StubBackend.Companion.ok
import cm.ict4u.zbilling.net.pos.ui.session.SessionOpenScreen
import cm.ict4u.zbilling.net.pos.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own StubBackend and state
     * does not leak between tests.
     */
    private val backend = StubBackend()

    @After
    fun tearDown() = backend.close()

    @Test
    fun shopCodeIsCheckedByTheServerAndKnownShopsCanBeRemoved() {
        val known = runBlocking { backend.signIn() } // the shop of a past login is known
        var found: Shop? = null
        compose.setContent { ShopCodeScreen(backend.auth, { found = it }) }
        compose.onNodeWithText(known.name).assertExists()
        // Switching to manual entry and validating with both fields empty must be refused on the
        // screen, with a prompt for the URL and the code.
        compose.onNodeWithText("Saisir le code manuellement").performClick()
        compose.onNodeWithText("Valider").performClick()
        compose.onNodeWithText("Renseignez l'URL du serveur et le code boutique.").assertExists()

        compose.onNodeWithText("URL du serveur").performTextInput(backend.url)
        compose.onNodeWithText("Code boutique").performTextInput("NOPE")
        compose.onNodeWithText("Valider").performClick()
        // The unknown code is rejected by the server, so the test waits for the message instead of
        // asserting at once.
        compose.waitForText("Code boutique introuvable. Vérifiez le code et l'URL du serveur.")

        compose.onNodeWithText("NOPE").performTextReplacement("demo01")
        compose.onNodeWithText("Valider").performClick()
        // found is set only by the screen's success callback, so waiting for it proves the server
        // accepted demo01; auth must then point at the URL typed above.
        compose.waitUntil(30_000) { found != null }
        assertEquals("Boutique Akwa", found!!.name)
        assertEquals(backend.url, backend.auth.currentBaseUrl())

        // The remove button may be below the visible area, hence the scroll; removal goes through
        // a confirmation and is checked both in knownShops and on screen.
        compose.onNodeWithText("✕").performScrollTo().performClick()
        compose.onNodeWithText("Retirer cette boutique ?").assertExists()
        compose.onNodeWithText("Retirer").performClick()
        assertTrue(backend.auth.knownShops().isEmpty())
        compose.onNodeWithText(known.name).assertDoesNotExist()
    }

    @Test
    fun pickerListsTheCashiers() {
        val shop = runBlocking { backend.shop() }
        var picked: PosUser? = null
        // Only the first callback is observed; the two trailing ones are no-ops.
        compose.setContent { PosUserPickerScreen(shop.uuid, shop.name, shop.address, shop.projectName, backend.auth, { picked = it }, {}, {}) }
        compose.waitForText("Awa Ngono")
        compose.onNodeWithText("Paul Essomba").assertExists()
        compose.onNodeWithText("Awa Ngono").performClick()
        assertEquals("Awa Ngono", picked?.fullname)
    }

    @Test
    fun wrongPinIsRefusedAndTheRightOneLogsIn() {
        val shop = runBlocking { backend.shop() }
        // The PIN is typed for the first cashier the server lists.
        val user = runBlocking { ok(backend.auth.listPosUsers(shop.uuid)).first() }
        var session: AuthSession? = null
        compose.setContent { PinScreen(shop.uuid, shop.name, user.uuid, user.fullname, backend.auth, { session = it }, {}, {}) }
        // Types a PIN by clicking, for each character, the keypad key whose text is that digit.
        fun type(pin: String) = pin.forEach { compose.onNodeWithText(it.toString()).performClick() }
        type("000000")
        compose.waitForText("Code PIN incorrect.")
        // A refused PIN must not reach the success callback, so session stays null.
        assertEquals(null, session)
        type(StubBackend.PIN)
        compose.waitUntil(30_000) { session != null }
        assertEquals(user.fullname, session!!.userFullname)
        assertEquals(user.uuid, backend.auth.currentUserUuid())
    }

    @Test
    fun openingTheSessionWithAmounts() {
        val shop = runBlocking { backend.signIn() }
        var opened = false
        compose.setContent { SessionOpenScreen(shop.uuid, shop.name, backend.sales, { opened = true }) }
        compose.waitForText("Caisse espèces")
        // The first editable field takes the cash amount; typing 10000 must reach the server as an
        // opening of CASH to 10000.0.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("10000")
        compose.onNodeWithText("Démarrer la session").performClick()
        compose.waitUntil(30_000) { opened }
        assertEquals(true, runBlocking { ok(backend.sales.hasOpenSession(shop.uuid)) })
        // single() also proves exactly one session was opened.
        assertEquals(mapOf(StubBackend.CASH to 10_000.0), backend.server.state.sessions.single().opening)
    }
}
