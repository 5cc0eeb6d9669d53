package cm.ict4u.zbilling.net.pos.data.repository

import android.util.Log
import cm.ict4u.zbilling.net.pos.data.api.ApiErrorEnvelope
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.io.IOException

/**
 * Exécute un appel API et le convertit en [ApiResult].
 *
 * Gestion des erreurs :
 *  - [HttpException] → message extrait de l'enveloppe d'erreur du backend
 *    (sinon message générique « Une erreur est survenue (code). ») ;
 *  - [IOException] → « Erreur réseau. Vérifiez votre connexion et réessayez. ».
 */
suspend fun <T> safeApiCall(
    operation: String,
    tag: String = "PosApi",
    block: suspend () -> T
): ApiResult<T> = try {
    // Only HTTP and I/O failures are caught; other exceptions, including cancellation, reach the
    // caller.
    val result = block()
    NetworkStatus.reportReachable()
    ApiResult.Success(result)
} catch (e: HttpException) {
    // An HTTP error still means the backend answered, so it counts as reachable.
    NetworkStatus.reportReachable()
    val (message, code) = parseApiError(e)
    Log.w(tag, "$operation a échoué (${e.code()}) : $message")
    ApiResult.Error(message, e.code(), code)
} catch (e: IOException) {
    NetworkStatus.reportUnreachable()
    Log.w(tag, "$operation — erreur réseau : ${e.message}")
    // No HTTP code is passed, so isNetworkFailure is true for this result.
    ApiResult.Error("Erreur réseau. Vérifiez votre connexion et réessayez.")
}

/**
 * Vrai si l'erreur est un échec RÉSEAU (pas de réponse HTTP du backend).
 */
val ApiResult.Error.isNetworkFailure: Boolean
    get() = httpCode == null

/**
 * Extra fields in the error body must not break decoding.
 */
private val errorJson = Json { ignoreUnknownKeys = true }

/** Extrait (message, code) de l'enveloppe d'erreur backend, avec repli générique. */
private fun parseApiError(e: HttpException): Pair<String, String?> {
    val fallback = "Une erreur est survenue (${e.code()})."
    val body = e.response()?.errorBody()?.string()
    if (body.isNullOrBlank()) return fallback to null
    return try {
        val error = errorJson.decodeFromString(ApiErrorEnvelope.serializer(), body).error
        (error?.message ?: fallback) to error?.code
    } catch (_: Exception) {
        // Malformed JSON yields the generic message and no business code.
        fallback to null
    }
}
