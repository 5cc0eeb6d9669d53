package cm.ict4u.zbilling.net.pos.data.offline

/**
 * Pilote générique de synchronisation d'une file locale.
 *
 * Chaque implémentation ne connaît que SA file locale, la synchronise vers le backend et signale
 * un arrêt éventuel via [QueueStop].
 */
interface OfflineQueue {

    /** Nom court de la file. */
    val name: String

    /** La file contient‑elle du travail pour ce profil ? */
    suspend fun hasWork(shopUuid: String, posUserUuid: String): Boolean

    /**
     * Synchronise autant d'éléments que possible ; renvoie `null` si rien ne bloque, ou la
     * [QueueStop] décrivant l'arrêt.
     */
    suspend fun flush(shopUuid: String, posUserUuid: String): QueueStop?
}
