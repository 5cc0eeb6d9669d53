package cm.ict4u.zbilling.net.pos.data.repository

import kotlinx.serialization.Serializable

/**
 * Utilisateur POS mis en cache pour l'authentification hors-ligne (le hash du PIN avec
 * son sel sont stockés).
 */
@Serializable
data class OfflineUser(
    val salt: String,
    val pinHash: String,
    val fullname: String,
    val shopName: String,
    val shopAddress: String? = null,
)
