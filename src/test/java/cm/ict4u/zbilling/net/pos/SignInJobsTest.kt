/*
 * Walks the sign-in screens through AppFlow. Activating with a shop code lists the cashiers, and a
 * wrong PIN is refused before the right one is accepted. Opening a session records its opening
 * cash on the server.
 */
package cm.ict4u.zbilling.net.pos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInJobsTest : AppFlow() {
    @Test
    fun activateWithAShopCode() {
        activate()
        waitText("Paul Essomba")
    }

    @Test
    fun pickACashierAndLogInWithThePin() {
        activate()
        click("Awa Ngono")
        "000000".forEach { click(it.toString()) }
        waitText("Code PIN incorrect.")
        "123456".forEach { click(it.toString()) }
        waitText("Démarrer la session")
        assertTrue(server.state.sessions.isEmpty())
    }

    @Test
    fun openTheSession() {
        openSession("25000")
        assertEquals(25_000.0, server.state.sessions.single().opening.values.sum(), 0.0)
    }
}
