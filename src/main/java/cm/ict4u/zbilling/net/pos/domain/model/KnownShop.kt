package cm.ict4u.zbilling.net.pos.domain.model

import kotlinx.serialization.Serializable

/**
 * Boutique déjà connue de l'app, identifiée par [uuid].
 */
@Serializable
data class KnownShop(
    val uuid: String,
    val name: String,
    val projectName: String? = null,
    val baseUrl: String,
)
