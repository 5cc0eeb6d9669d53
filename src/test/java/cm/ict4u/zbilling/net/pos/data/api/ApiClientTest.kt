/*
 * Checks ApiClient against two PosStubServer instances sharing one TokenStore. The client is
 * created once, yet each call goes to whatever baseUrl the store holds at that moment and carries
 * the stored token. safeApiCall turns a refused call into ApiResult.Error, whose httpCode, code
 * and message are checked against the server's error response. Both servers are stopped in
 * finally, even when an assertion fails.
 */
package cm.ict4u.zbilling.net.pos.data.api

import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.TokenStore
import cm.ict4u.zbilling.net.pos.data.repository.safeApiCall
import cm.ict4u.zbilling.net.pos.stubs.AndroidKeyStoreStandIn
import cm.ict4u.zbilling.net.pos.stubs.PosStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Test
    fun followsTheCurrentServerSendsTheTokenAndReadsTheErrorEnvelope() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val first = PosStubServer()
        val second = PosStubServer()
        val tokens = TokenStore(ApplicationProvider.getApplicationContext())
        val api = ApiClient.create(tokens)
        try {
            tokens.baseUrl = first.start()
            val shop = api.lookupShop("DEMO01").data
            val login = api.login(LoginRequest(shop.uuid, "5b1a0c2e-0002-4000-8000-000000000001", "123456", null))
            // The token from the login is stored, so the calls that follow send it.
            tokens.token = login.data.token
            assertEquals("Awa Ngono", safeApiCall("me") { api.me() }.let { (it as ApiResult.Success).data.data.user.fullname })

            // The same token is unknown to the second server: the call went there, and was refused.
            tokens.baseUrl = second.start()
            val refused = safeApiCall("me") { api.me() } as ApiResult.Error
            assertEquals(401, refused.httpCode)

            val missing = safeApiCall("lookup") { api.lookupShop("NOPE") } as ApiResult.Error
            assertEquals(404, missing.httpCode)
            assertEquals("shop_not_found", missing.code)
            assertEquals("Code boutique introuvable.", missing.message)
        } finally {
            first.stop()
            second.stop()
        }
    }
}
