package cm.ict4u.zbilling.net.pos.data.offline

import kotlinx.serialization.Serializable

/**
 * Ouverture de session saisie HORS LIGNE, en attente de synchronisation.
 *
 * Sérialisable : conservée dans les préférences ([OfflineStore]). Clé fonctionnelle :
 * (shop, posUser) — une seule ouverture en attente par profil.
 */
@Serializable
data class PendingSessionOpening(
    val shopUuid: String,
    val posUserUuid: String,
    /** Montant par mode à l'ouverture. */
    val amounts: Map<String, Double>,
    val note: String? = null,
    /** Instant de création (epoch ms). */
    val createdAt: Long,
)
