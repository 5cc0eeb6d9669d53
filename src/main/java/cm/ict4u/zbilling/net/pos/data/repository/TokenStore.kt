/*
 * Keeps the POS session token, server base URL, last-used shop and user, known shops and cached
 * offline users in one encrypted SharedPreferences file. Each property reads or writes its own key
 * on every access, with no in-memory copy, and every setter uses apply(), which writes in the
 * background. The two collection properties are stored as JSON strings and read back as an empty
 * collection when the key is missing or cannot be parsed. clear() wipes everything, while
 * clearLastShopAndUser() drops only the last-shop and last-user keys.
 */
package cm.ict4u.zbilling.net.pos.data.repository

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import cm.ict4u.zbilling.net.pos.domain.model.KnownShop

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Stockage chiffré de la session POS et du cache hors-ligne des utilisateurs/données boutique.
 *
 * Les données sont chiffrées au repos via `EncryptedSharedPreferences` (Keystore Android).
 */
class TokenStore(context: Context) {
    /**
     * Lazy, so the master key and the encrypted file are created on first property access, not at
     * construction; an exception from the Keystore surfaces at that first access.
     */
    private val prefs: SharedPreferences by lazy {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        // Changing this file name would open a different file, leaving stored session data unread.
        EncryptedSharedPreferences.create(
            context,
            "pos_auth_store",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Assigning null removes the entry, since putString with a null value acts as remove.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    var tokenUserUuid: String?
        get() = prefs.getString(KEY_TOKEN_USER_UUID, null)
        set(value) { prefs.edit().putString(KEY_TOKEN_USER_UUID, value).apply() }

    /**
     * The setter replaces the whole stored map, so a single user is added or changed by reading
     * the map, copying it with the change and assigning it back.
     */
    var offlineUsers: Map<String, OfflineUser>
        get() {
            val string = prefs.getString(KEY_OFFLINE_USERS, null) ?: return emptyMap()
            return try {
                json.decodeFromString(offlineUsersSerializer, string)
            } catch (e: Exception) {
                // Unreadable JSON reads as empty, but the bad string stays stored until the next
                // assignment overwrites it.
                emptyMap()
            }
        }
        set(value) { prefs.edit().putString(KEY_OFFLINE_USERS, json.encodeToString(offlineUsersSerializer, value)).apply() }

    var baseUrl: String?
        get() = prefs.getString(KEY_BASE_URL, null)
        set(value) { prefs.edit().putString(KEY_BASE_URL, value).apply() }

    // Dernière boutique utilisée sur ce terminal.
    var lastShopUuid: String?
        get() = prefs.getString(KEY_LAST_SHOP_UUID, null)
        set(value) { prefs.edit().putString(KEY_LAST_SHOP_UUID, value).apply() }

    var lastShopName: String?
        get() = prefs.getString(KEY_LAST_SHOP_NAME, null)
        set(value) { prefs.edit().putString(KEY_LAST_SHOP_NAME, value).apply() }

    /**
     * Null when the shop has no address or was never stored.
     */
    var lastShopAddress: String?
        get() = prefs.getString(KEY_LAST_SHOP_ADDRESS, null)
        set(value) { prefs.edit().putString(KEY_LAST_SHOP_ADDRESS, value).apply() }

    // Boutiques déjà connues de ce terminal.
    var knownShops: List<KnownShop>
        get() {
            val string = prefs.getString(KEY_KNOWN_SHOPS, null) ?: return emptyList()
            return try {
                json.decodeFromString(ListSerializer(KnownShop.serializer()), string)
            } catch (e: Exception) {
                // Same fallback as offlineUsers: a corrupt list reads as empty rather than
                // failing.
                emptyList()
            }
        }
        set(value) { prefs.edit().putString(KEY_KNOWN_SHOPS, json.encodeToString(ListSerializer(KnownShop.serializer()), value)).apply() }

    var lastProjectName: String?
        get() = prefs.getString(KEY_LAST_PROJECT_NAME, null)
        set(value) { prefs.edit().putString(KEY_LAST_PROJECT_NAME, value).apply() }

    var lastPosUserUuid: String?
        get() = prefs.getString(KEY_LAST_POS_USER_UUID, null)
        set(value) { prefs.edit().putString(KEY_LAST_POS_USER_UUID, value).apply() }

    var lastPosUserFullname: String?
        get() = prefs.getString(KEY_LAST_POS_USER_FULLNAME, null)
        set(value) { prefs.edit().putString(KEY_LAST_POS_USER_FULLNAME, value).apply() }

    /** Efface toutes les données stockées. */
    fun clear() {
        // Removes every key, including the token and offline users, so offline sign-in has no
        // cached data afterwards.
        prefs.edit().clear().apply()
    }

    /** Efface tout ce que le terminal a mémorisé de la boutique + du project_user. */
    fun clearLastShopAndUser() {
        // One editor batches all six removals into a single write. Token, base URL, known shops
        // and offline users are kept.
        prefs.edit()
            .remove(KEY_LAST_SHOP_UUID)
            .remove(KEY_LAST_SHOP_NAME)
            .remove(KEY_LAST_SHOP_ADDRESS)
            .remove(KEY_LAST_PROJECT_NAME)
            .remove(KEY_LAST_POS_USER_UUID)
            .remove(KEY_LAST_POS_USER_FULLNAME)
            .apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_TOKEN_USER_UUID = "token_user_uuid"
        const val KEY_OFFLINE_USERS = "offline_users"
        const val KEY_BASE_URL = "base_url"
        const val KEY_LAST_SHOP_UUID = "last_shop_uuid"
        const val KEY_LAST_SHOP_NAME = "last_shop_name"
        const val KEY_LAST_SHOP_ADDRESS = "last_shop_address"
        const val KEY_KNOWN_SHOPS = "known_shops"
        const val KEY_LAST_PROJECT_NAME = "last_project_name"
        const val KEY_LAST_POS_USER_UUID = "last_pos_user_uuid"
        const val KEY_LAST_POS_USER_FULLNAME = "last_pos_user_fullname"

        /**
         * Lets stored JSON with extra fields still decode. A missing field with no default still
         * fails, and the getters turn that into an empty result.
         */
        val json = Json { ignoreUnknownKeys = true }
        val offlineUsersSerializer = MapSerializer(String.serializer(), OfflineUser.serializer())
    }
}
