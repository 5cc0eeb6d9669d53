package cm.ict4u.zbilling.net.pos.data.repository

/**
 * Résultat générique d'un appel API, partagé par les repositories.
 *
 * - [Success] porte la donnée ;
 * - [Error]   porte un message jamais null, avec deux catégories :
 *     • [Error.httpCode] non nul → erreur applicative du BACKEND (4xx/5xx) ;
 *     • [Error.httpCode] nul → échec réseau (aucune réponse reçue).
 */
sealed class ApiResult<out T> {

    data class Success<T>(val data: T) : ApiResult<T>()

    /**
     * Typed as ApiResult<Nothing>, so thanks to the out variance one Error value fits any
     * ApiResult<T>.
     */
    data class Error(
        val message: String,
        /** Code HTTP du backend ; null pour un échec réseau. */
        val httpCode: Int? = null,
        /** Code d'erreur métier renvoyé par le backend. */
        val code: String? = null
    ) : ApiResult<Nothing>()
}
