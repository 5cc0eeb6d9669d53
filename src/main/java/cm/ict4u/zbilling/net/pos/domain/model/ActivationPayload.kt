package cm.ict4u.zbilling.net.pos.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Données d'activation : URL de base et code de la boutique.
 */
@Serializable
data class ActivationPayload(
    @SerialName("base_url") val baseUrl: String,
    val shop: String,
) {
    companion object {
        /**
         * Extra keys are ignored, but a missing base_url or shop, or malformed text, makes parse
         * return null.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Interprète le texte brut, null s'il ne correspond pas au format attendu. */
        fun parse(raw: String): ActivationPayload? = try {
            json.decodeFromString<ActivationPayload>(raw)
        } catch (e: Exception) {
            null
        }
    }
}
