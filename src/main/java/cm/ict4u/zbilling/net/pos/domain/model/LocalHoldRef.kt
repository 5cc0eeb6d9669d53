package cm.ict4u.zbilling.net.pos.domain.model

/**
 * Identifiant de hold **local (hors-ligne)** : il porte le préfixe `local:`.
 */
object LocalHoldRef {
    private const val PREFIX = "local:"

    fun of(localId: String) = PREFIX + localId
    /**
     * A null or unprefixed id counts as not local.
     */
    fun isLocal(uuid: String?) = uuid?.startsWith(PREFIX) == true
    /**
     * An id without the prefix comes back unchanged.
     */
    fun localId(uuid: String) = uuid.removePrefix(PREFIX)
}
