/*
 * Adapts a back stack into an AuthSession callback, so each new session is handed with that stack
 * to onLoggedIn.
 */
package cm.ict4u.zbilling.net.pos

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

import cm.ict4u.zbilling.net.pos.domain.model.AuthSession

private class LoggedInHandler(val backStack: NavBackStack<NavKey>) : (AuthSession) -> Unit {
    override fun invoke(session: AuthSession) {
        onLoggedIn(backStack, session)
    }
}
