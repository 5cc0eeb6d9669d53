package cm.ict4u.zbilling.net.pos.data.api

import cm.ict4u.zbilling.net.pos.data.repository.TokenStore
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Client HTTP de l'API POS. L'URL du serveur est saisie après le démarrage (écran du code
 * boutique) : chaque requête est donc redirigée vers le [TokenStore.baseUrl] du moment, avec le
 * jeton en en-tête Bearer.
 */
object ApiClient {
    /** Base fixe donnée à Retrofit ; remplacée requête par requête. Même repli que AuthRepository. */
    private const val PLACEHOLDER_BASE_URL = "https://pos.example/"
    private const val READ_TIMEOUT_HEADER = "X-Pos-Read-Timeout"

    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var authClient: OkHttpClient? = null

    fun create(tokenStore: TokenStore): PosApiService {
        val auth = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenStore.token
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build(),
                )
            }
            .build()
        authClient = auth
        val client = auth.newBuilder()
            .addInterceptor(currentServer(tokenStore))
            .addInterceptor(readTimeoutFromHeader)
            .build()
        return Retrofit.Builder()
            .baseUrl(PLACEHOLDER_BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(PosApiService::class.java)
    }

    /** Client des images produit : même jeton que l'API (après [create]). */
    fun imageOkHttpClient(): OkHttpClient =
        checkNotNull(authClient) { "ApiClient.create must be called first" }

    /** Résout le chemin relatif de la requête contre l'URL du serveur en cours. */
    private fun currentServer(tokenStore: TokenStore) = Interceptor { chain ->
        val request = chain.request()
        // Une URL saisie invalide échoue comme un appel réseau, sans faire tomber l'appli.
        val base = (tokenStore.baseUrl ?: PLACEHOLDER_BASE_URL).toHttpUrlOrNull()
            ?: throw IOException("URL du serveur invalide")
        val url = request.url
        val relative = url.encodedPath.removePrefix("/") + (url.encodedQuery?.let { "?$it" } ?: "")
        val target = base.resolve(relative) ?: url
        chain.proceed(request.newBuilder().url(target).build())
    }

    /** L'en-tête X-Pos-Read-Timeout (secondes) fixe le read timeout de cet appel, puis est retiré. */
    private val readTimeoutFromHeader = Interceptor { chain ->
        val request = chain.request()
        val seconds = request.header(READ_TIMEOUT_HEADER)?.toIntOrNull()
            ?: return@Interceptor chain.proceed(request)
        chain.withReadTimeout(seconds, TimeUnit.SECONDS)
            .proceed(request.newBuilder().removeHeader(READ_TIMEOUT_HEADER).build())
    }
}
