// Stand-in for the POS REST server that the app reaches through data/api/PosApiService.kt (the real
// server can't be had here). Written from the app's side only: the routes of PosApiService, the
// DTOs of data/api and the envelopes ApiSuccess / ApiErrorEnvelope, with real HTTP codes. Data live
// in memory, seeded from stubs/seed.json.
package cm.ict4u.zbilling.net.pos.stubs

import cm.ict4u.zbilling.net.pos.data.api.ApiErrorDetail
import cm.ict4u.zbilling.net.pos.data.api.ApiErrorEnvelope
import cm.ict4u.zbilling.net.pos.data.api.ApiSuccess
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

val PosStubJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** A refusal sent back as the error envelope, with its HTTP status and business code. */
class PosStubError(val status: Int, val code: String, message: String) : Exception(message)

class PosStubReply(val status: Int, val contentType: String, val bytes: ByteArray)

/** One request, as the route handlers see it. */
class PosStubCall(
    val st: PosStubState,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val body: ByteArray,
    val headers: (String) -> String?,
) {
    /** Root URL the client used, for the absolute image URLs. */
    val baseUrl = "http://${headers("Host") ?: "127.0.0.1"}/"
    private var signedIn: PosStubState.User? = null
    val user: PosStubState.User get() = signedIn ?: throw PosStubError(401, "unauthenticated", "Session expirée. Reconnectez-vous.")

    fun authenticate() {
        val token = headers("Authorization")?.removePrefix("Bearer")?.trim()
        signedIn = token?.let { st.tokens[it] }?.let { uuid -> st.users.first { it.uuid == uuid } }
        user
    }

    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }

    /** The caller's shop: the one id given must be the shop of the token. */
    fun shop(id: String?) {
        if (id.isNullOrEmpty()) throw PosStubError(422, "shop_required", "Boutique manquante (shop_id).")
        if (id != st.shop.uuid) throw PosStubError(403, "wrong_shop", "Cette boutique n'est pas celle de votre session.")
    }

    fun <T> body(serializer: KSerializer<T>): T = try {
        PosStubJson.decodeFromString(serializer, body.decodeToString())
    } catch (e: IllegalArgumentException) {
        throw PosStubError(422, "invalid_body", "Requête invalide : ${e.message?.lineSequence()?.first()}")
    }

    fun <T> ok(serializer: KSerializer<T>, data: T, status: Int = 200) = PosStubReply(
        status, "application/json; charset=utf-8",
        PosStubJson.encodeToString(ApiSuccess.serializer(serializer), ApiSuccess(true, data)).toByteArray(),
    )

    /** Success without data: the app reads ApiSuccess<List<String>>. */
    fun done() = ok(ListSerializer(String.serializer()), emptyList())
}

/**
 * The server: `PosStubServer().start(0)` serves on a free loopback port and returns the base URL
 * (`http://127.0.0.1:<port>/`); [stop] ends it.
 */
class PosStubServer(val state: PosStubState = PosStubState.load(File(DEFAULT_SEED))) {
    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val handler: PosStubCall.() -> PosStubReply)

    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null

    init {
        authRoutes()
        catalogRoutes()
        salesRoutes()
        financeRoutes()
    }

    /** Literal paths are registered before the `{param}` ones they could be taken for. */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: PosStubCall.() -> PosStubReply) {
        routes += Route(method, pattern.split('/'), auth, handler)
    }

    fun start(port: Int = 0, host: String = "127.0.0.1"): String {
        val server = HttpServer.create(InetSocketAddress(host, port), 0)
        server.createContext("/") { exchange -> exchange.use { respond(it, handle(it)) } }
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(exchange: HttpExchange): PosStubReply {
        val parts = exchange.requestURI.rawPath.trim('/').split('/').map { decode(it) }
        val matches = routes.filter { r ->
            r.parts.size == parts.size && r.parts.indices.all { r.parts[it].startsWith("{") || r.parts[it] == parts[it] }
        }
        // An unknown route answers without a business code, as a server without that route would.
        val route = matches.firstOrNull { it.method == exchange.requestMethod }
            ?: return bare(if (matches.isEmpty()) 404 else 405)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val params = route.parts.indices.filter { route.parts[it].startsWith("{") }
            .associate { route.parts[it].trim('{', '}') to parts[it] }
        val call = PosStubCall(state, params, query, exchange.requestBody.readBytes()) { exchange.requestHeaders.getFirst(it) }
        return try {
            synchronized(state) {
                if (route.auth) call.authenticate()
                route.handler(call)
            }
        } catch (e: PosStubError) {
            error(e.status, e.code, e.message.orEmpty())
        } catch (e: Exception) {
            error(500, "server_error", "Erreur du serveur : $e")
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    private fun bare(status: Int) = PosStubReply(status, "application/json", """{"success":false}""".toByteArray())

    private fun error(status: Int, code: String, message: String) = PosStubReply(
        status, "application/json; charset=utf-8",
        PosStubJson.encodeToString(ApiErrorEnvelope.serializer(), ApiErrorEnvelope(false, ApiErrorDetail(code, message))).toByteArray(),
    )

    private fun respond(exchange: HttpExchange, reply: PosStubReply) {
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong().takeIf { it > 0 } ?: -1)
        if (reply.bytes.isNotEmpty()) exchange.responseBody.write(reply.bytes)
    }

    companion object {
        const val DEFAULT_SEED = "stubs/seed.json"

        /** Serves until killed: port from `pos.stub.port` (or POS_STUB_PORT), seed from `pos.stub.seed`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = (System.getProperty("pos.stub.port") ?: System.getenv("POS_STUB_PORT") ?: "8080").toInt()
            val host = System.getProperty("pos.stub.host") ?: "127.0.0.1"
            val seed = File(System.getProperty("pos.stub.seed") ?: DEFAULT_SEED)
            val server = PosStubServer(PosStubState.load(seed))
            server.start(port, host)
            println("POS stand-in server on http://$host:$port/ (seed ${seed.path}, shop code ${server.state.shop.code})")
            Thread.currentThread().join()
        }
    }
}
