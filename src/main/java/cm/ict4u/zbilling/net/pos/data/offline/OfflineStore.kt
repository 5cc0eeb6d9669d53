package cm.ict4u.zbilling.net.pos.data.offline

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Stockage clé→valeur (sérialisé en JSON) pour le cache et les files hors ligne.
 *
 * Préférences + JSON via kotlinx.serialization. Le cache est écrit de façon asynchrone
 * (`apply()`) ; la numérotation et les ouvertures en attente utilisent `commit()` (écriture
 * synchrone) pour que la donnée soit sur disque avant de renvoyer.
 */
class OfflineStore(context: Context) {

    private val prefs =
        context.applicationContext.getSharedPreferences("pos_offline", Context.MODE_PRIVATE)

    /**
     * Stored JSON that carries fields no longer in the model still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // ───── Cache générique (dernières données connues) ─────

    fun <T> put(key: String, serializer: KSerializer<T>, value: T) {
        prefs.edit { putString(CACHE_PREFIX + key, json.encodeToString(serializer, value)) }
    }

    fun <T> get(key: String, serializer: KSerializer<T>): T? {
        val raw = prefs.getString(CACHE_PREFIX + key, null) ?: return null
        return try {
            json.decodeFromString(serializer, raw)
        } catch (_: Exception) {
            null // données corrompues : on les ignore proprement
        }
    }

    fun remove(key: String) {
        prefs.edit { remove(CACHE_PREFIX + key) }
    }

    // ───── Numérotation hors ligne ─────
    // Format : pivot(=HLF) + date YYMMDD locale + séquence journalière 4 chiffres.

    /** Prochain numéro hors ligne (`HLFYYMMDDnnnn`). Persisté immédiatement (`commit`). */
    @Synchronized
    fun nextOfflineNumber(now: Date = Date()): String {
        // Locale.US keeps ASCII digits, and the day follows the device's default time zone.
        val day = SimpleDateFormat("yyMMdd", Locale.US).format(now)
        // The rank continues only when the stored day equals today's; any other stored day
        // restarts at 1. Example: rank 7 stored for today gives 8, formatted as "HLF" + day +
        // "0008".
        val next = if (prefs.getString(KEY_NUMBER_DAY, null) == day) prefs.getInt(KEY_NUMBER_RANK, 0) + 1 else 1
        // The commit happens before returning, so a number handed out is on disk and cannot be
        // issued again after a restart.
        prefs.edit(commit = true) {
            putString(KEY_NUMBER_DAY, day)
            putInt(KEY_NUMBER_RANK, next)
        }
        // padStart only pads, so a rank above 9999 yields a longer number rather than a truncated
        // one.
        return "HLF" + day + next.toString().padStart(4, '0')
    }

    /**
     * Prochain numéro d'OPÉRATION hors ligne (`HLOYYMMDDnnnn`). Compteur SÉPARÉ de celui des
     * ventes (`op_…`). Persisté immédiatement (`commit`).
     */
    @Synchronized
    fun nextOfflineOperationNumber(now: Date = Date()): String {
        val day = SimpleDateFormat("yyMMdd", Locale.US).format(now)
        // These are separate day and rank keys, so sale and operation numbers advance
        // independently.
        val next = if (prefs.getString(KEY_OP_NUMBER_DAY, null) == day) prefs.getInt(KEY_OP_NUMBER_RANK, 0) + 1 else 1
        prefs.edit(commit = true) {
            putString(KEY_OP_NUMBER_DAY, day)
            putInt(KEY_OP_NUMBER_RANK, next)
        }
        return "HLO" + day + next.toString().padStart(4, '0')
    }

    // ───── Ouverture de session différée ─────

    /** L'ouverture en attente pour ce profil, ou `null` s'il n'y en a pas. */
    fun pendingOpening(shopUuid: String, posUserUuid: String): PendingSessionOpening? {
        val raw = prefs.getString(openingKey(shopUuid, posUserUuid), null) ?: return null
        return try {
            json.decodeFromString(PendingSessionOpening.serializer(), raw)
        } catch (_: Exception) {
            null
        }
    }

    /** (Écrase) l'ouverture en attente pour ce profil. Persistance synchrone. */
    fun savePendingOpening(opening: PendingSessionOpening) {
        prefs.edit(commit = true) {
            putString(openingKey(opening.shopUuid, opening.posUserUuid), json.encodeToString(PendingSessionOpening.serializer(), opening))
        }
    }

    /** Efface l'ouverture en attente. */
    fun clearPendingOpening(shopUuid: String, posUserUuid: String) {
        prefs.edit(commit = true) { remove(openingKey(shopUuid, posUserUuid)) }
    }

    private fun openingKey(shopUuid: String, posUserUuid: String): String =
        "opening|$shopUuid|$posUserUuid"

    private companion object {
        /**
         * The prefix keeps cache entries apart from the counters and pending openings, so remove()
         * only reaches cache keys.
         */
        const val CACHE_PREFIX = "cache|"
        const val KEY_NUMBER_DAY = "number_day"
        const val KEY_NUMBER_RANK = "number_rank"
        const val KEY_OP_NUMBER_DAY = "op_number_day"
        const val KEY_OP_NUMBER_RANK = "op_number_rank"
    }
}
