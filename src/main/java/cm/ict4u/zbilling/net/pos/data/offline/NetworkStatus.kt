package cm.ict4u.zbilling.net.pos.data.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * État d'accessibilité du SERVEUR et suivi du retour du réseau.
 *
 * Tant que rien n'a été signalé, on suppose l'accessibilité ([_serverReachable] à `true`).
 * Les appels HTTP mettent à jour cet état via [reportReachable] / [reportUnreachable] ; un
 * [ConnectivityManager.NetworkCallback] signale le retour du réseau via [networkAvailable] et la
 * perte de toute connexion via [reportUnreachable].
 */
internal object NetworkStatus {

    /**
     * This starts true so callers are not treated as offline before any HTTP result has been
     * reported.
     */
    private val _serverReachable = MutableStateFlow(true)

    /** `true` si le serveur semble joignable. */
    val serverReachable: StateFlow<Boolean> = _serverReachable

    /** Se base sur [serverReachable]. */
    fun isOnline(): Boolean = _serverReachable.value

    /** À appeler par la couche HTTP après un appel réussi. */
    fun reportReachable() {
        _serverReachable.value = true
    }

    /** À appeler par la couche HTTP après une erreur de transport (réseau/serveur). */
    fun reportUnreachable() {
        _serverReachable.value = false
    }

    private var started = false

    /** Instant (epoch ms) du dernier retour du réseau signalé par le système. `0` au démarrage. */
    private val _networkAvailable = MutableStateFlow(0L)

    /** Émet l'instant (epoch ms) de chaque retour du réseau signalé par le système. */
    val networkAvailable: StateFlow<Long> = _networkAvailable

    /**
     * S'abonne au connectivity-manager Android pour suivre l'arrivée et la perte du réseau.
     * Idempotent.
     */
    fun start(context: Context) {
        if (started) return
        // This is set before the manager lookup, so a missing manager or a failed registration is
        // not retried by later calls.
        started = true
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // A fresh timestamp is a new value, so the StateFlow emits on each network
                    // return; an unchanged value would be conflated and not emitted.
                    _networkAvailable.value = System.currentTimeMillis()
                }

                override fun onLost(network: Network) {
                    // On ne coupe pas tout sur la perte d'UNE interface si une autre est active.
                    val active = cm.activeNetworkInfo
                    // onLost fires for each network that goes away, so the server is marked
                    // unreachable only when no connected active network remains.
                    if (active == null || !active.isConnected) reportUnreachable()
                }
            }
            cm.registerNetworkCallback(request, callback)
        } catch (e: Exception) {
            // Permission manquante / environnement limité : pas de suivi du réseau.
            Log.w("PosOffline", "Suivi du réseau indisponible : ${e.message}")
        }
    }
}
