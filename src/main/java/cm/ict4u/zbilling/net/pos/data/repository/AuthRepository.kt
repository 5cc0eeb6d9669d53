package cm.ict4u.zbilling.net.pos.data.repository

import android.util.Base64
import android.util.Log

import cm.ict4u.zbilling.net.pos.data.api.LoginRequest
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.api.PosUsersDataDto
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.offline.OfflineStore
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.KnownShop
import cm.ict4u.zbilling.net.pos.domain.model.PosUser
import cm.ict4u.zbilling.net.pos.domain.model.Shop
import cm.ict4u.zbilling.net.pos.hardware.terminalName

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthRepository(
    private val api: PosApiService,
    private val tokenStore: TokenStore,
    private val offlineStore: OfflineStore,
) {
    private var sessionPin: String? = null
    private var offlineUserUuid: String? = null

    // Sérialise les connexions en ligne : évite que deux appels concurrents
    // déclenchent chacun leur propre login.
    private val authMutex = Mutex()

    private var offlineFailures = 0
    private var offlineLockedUntil = 0L

    fun currentBaseUrl(): String = tokenStore.baseUrl ?: "https://pos.example/"

    /**
     * Valide le code boutique saisi et mémorise l'URL du serveur (récupère nom, adresse et
     * entreprise de la boutique).
     */
    suspend fun findShop(baseUrl: String, shopCode: String): ApiResult<Shop> {
        // The normalized URL is stored before the call and stays stored even when the lookup
        // fails.
        tokenStore.baseUrl = normalizeBaseUrl(baseUrl)
        val result = safeApiCall("lookupShop") {
            val data = api.lookupShop(shopCode).data
            Shop(uuid = data.uuid, name = data.name, address = data.address, projectName = data.projectName)
        }
        // Reprend le nom de l'entreprise de cette boutique pour le mémoriser avec la session.
        if (result is ApiResult.Success) tokenStore.lastProjectName = result.data.projectName
        return if (result is ApiResult.Error && result.httpCode == 404)
            ApiResult.Error("Code boutique introuvable. Vérifiez le code et l'URL du serveur.", httpCode = 404)
        else result
    }

    private fun normalizeBaseUrl(raw: String): String {
        val trimmed = raw.trim()
        val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed else "https://$trimmed"
        return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
    }

    /**
     * Liste les utilisateurs caisse, en ligne. Repli hors ligne sur l'historique local de cette
     * boutique s'il n'y a pas de réseau.
     */
    suspend fun listPosUsers(shopUuid: String): ApiResult<List<PosUser>> {
        val cacheKey = "pos_users|$shopUuid"
        fun cache(): PosUsersDataDto? =
            offlineStore.get(cacheKey, PosUsersDataDto.serializer())

        // Hors ligne : inutile d'attendre un timeout, on sert l'historique local (profils à code PIN).
        if (!NetworkStatus.isOnline()) cache()?.let { return ApiResult.Success(it.posUsers.map { u -> PosUser(u.uuid, u.fullname, u.role, u.photoUrl) }) }

        return when (val result = safeApiCall("listPosUsers") { api.listPosUsers(shopUuid).data }) {
            is ApiResult.Success -> {
                offlineStore.put(cacheKey, PosUsersDataDto.serializer(), result.data)
                ApiResult.Success(result.data.posUsers.map { PosUser(it.uuid, it.fullname, it.role, it.photoUrl) })
            }
            is ApiResult.Error -> {
                (if (result.isNetworkFailure) cache() else null)
                    ?.let { ApiResult.Success(it.posUsers.map { u -> PosUser(u.uuid, u.fullname, u.role, u.photoUrl) }) }
                    ?: result
            }
        }
    }

    /**
     * Authentifie l'utilisateur choisi dans la boutique. Hors ligne, un profil déjà connu est vérifié
     * directement contre son PIN mémorisé ; sinon connexion en ligne, avec repli hors ligne sur le PIN
     * mémorisé (hachage PBKDF2) en cas d'échec réseau.
     */
    suspend fun login(shop: Shop, posUser: PosUser, pin: String, deviceName: String): ApiResult<AuthSession> {
        val knownKey = offlineUserKey(shop.uuid, posUser.uuid)
        // For a profile already known offline, this skips the network attempt and its timeout. An
        // unknown profile still goes online, so its error comes from that call.
        if (!NetworkStatus.isOnline() && knownKey in tokenStore.offlineUsers) return offlineLogin(shop, posUser, pin)
        // This shares the mutex with ensureOnlineAuth, so a manual login and a replayed one never
        // interleave their writes to the token fields.
        val result = authMutex.withLock {
            onlineLogin(shop, posUser, pin, deviceName)
        }
        if (result is ApiResult.Error) {
            // Only a network failure falls back to the local PIN check. offlineLogin itself
            // returns an error for a profile never seen on this terminal.
            if (result.isNetworkFailure) return offlineLogin(shop, posUser, pin)
            // Le serveur refuse un PIN que l'empreinte hors ligne accepte encore : le PIN a changé
            // côté serveur, on oublie l'empreinte périmée.
            val cached = tokenStore.offlineUsers[knownKey]
            // The stored fingerprint is dropped only when the server refuses a PIN that the local
            // hash still accepts. A PIN that fails both checks leaves the offline profile
            // untouched.
            if (result.httpCode in PinRefusedCodes && cached != null && pinMatches(pin, cached)) {
                tokenStore.offlineUsers = tokenStore.offlineUsers - knownKey
            }
        }
        return result
    }

    private suspend fun onlineLogin(
        shop: Shop,
        posUser: PosUser,
        pin: String,
        deviceName: String,
    ): ApiResult<AuthSession> =
        safeApiCall("login") {
            val data = api.login(LoginRequest(shop.uuid, posUser.uuid, pin, deviceName)).data
            tokenStore.token = data.token
            tokenStore.tokenUserUuid = posUser.uuid
            tokenStore.lastShopUuid = data.shop.uuid
            tokenStore.lastShopName = data.shop.name
            tokenStore.lastShopAddress = data.shop.address
            tokenStore.lastPosUserUuid = posUser.uuid
            tokenStore.lastPosUserFullname = data.user.fullname
            // L'API ne renvoie pas l'entreprise à la connexion : on la récupère via la boutique et
            // on la mémorise.
            if (tokenStore.lastProjectName == null) {
                // A failed company lookup is only logged. The login still succeeds with
                // lastProjectName left null.
                try {
                    tokenStore.lastProjectName = api.lookupShop(data.shop.uuid).data.projectName
                } catch (e: Exception) {
                    Log.w("PosApi", "login — nom de l'entreprise non récupéré : ${e.message}")
                }
            }
            // The shop is stored first in the list, which is the entry resumeLastKnownShop reads.
            rememberKnownShop(KnownShop(data.shop.uuid, data.shop.name, tokenStore.lastProjectName, currentBaseUrl()))
            sessionPin = pin
            // Clearing this marks the session as online for currentSessionOrNull.
            offlineUserUuid = null
            offlineFailures = 0
            // Each successful online login draws a new salt and replaces this pair's fingerprint.
            // Offline login then accepts exactly the PIN the server last accepted.
            rememberOfflineUser(data.shop.uuid, posUser.uuid, pin, data.user.fullname, data.shop.name, data.shop.address)
            Log.i("PosApi", "login OK — boutique=${shop.uuid} pos_user=${posUser.uuid}")
            AuthSession(
                token = data.token,
                userFullname = data.user.fullname,
                shop = Shop(data.shop.uuid, data.shop.name, data.shop.address, tokenStore.lastProjectName),
            )
        }

    /** Vérifie le PIN contre ses empreintes mémorisées. Aucun appel réseau. */
    private suspend fun offlineLogin(shop: Shop, posUser: PosUser, pin: String): ApiResult<AuthSession> {
        val known = tokenStore.offlineUsers[offlineUserKey(shop.uuid, posUser.uuid)]
            ?: return ApiResult.Error(
                "Pas de connexion. Cet utilisateur doit se connecter une première fois avec Internet sur ce terminal.",
            )
        // Rounds the remaining lock time up to whole seconds. With 1 ms left, (1 + 999) / 1000 =
        // 1, so the message never says "0 s". Once the lock has passed, the value is zero or less
        // and the attempt goes through.
        val waitSec = (offlineLockedUntil - System.currentTimeMillis() + 999) / 1000
        if (waitSec > 0) return ApiResult.Error("Trop d'essais. Réessayez dans $waitSec s.")
        if (!pinMatches(pin, known)) {
            offlineFailures++
            if (offlineFailures >= MaxOfflineFailures) {
                offlineFailures = 0
                offlineLockedUntil = System.currentTimeMillis() + OfflineLockMs
            }
            return ApiResult.Error("Code PIN incorrect.")
        }
        offlineFailures = 0
        // Le jeton d'un autre utilisateur ne doit pas servir à celui-ci : on l'oublie localement.
        val loggedAs = tokenStore.tokenUserUuid
        // A token held by another user is dropped. If it belongs to this user it is kept, and the
        // offline session can still carry it.
        if (loggedAs != null && loggedAs != posUser.uuid) {
            tokenStore.token = null
            tokenStore.tokenUserUuid = null
        }
        tokenStore.lastShopUuid = shop.uuid
        tokenStore.lastShopName = known.shopName
        tokenStore.lastShopAddress = known.shopAddress
        tokenStore.lastPosUserUuid = posUser.uuid
        tokenStore.lastPosUserFullname = known.fullname
        if (tokenStore.lastProjectName == null) tokenStore.lastProjectName = tokenStore.knownShops.find { it.uuid == shop.uuid }?.projectName
        sessionPin = pin
        offlineUserUuid = posUser.uuid
        Log.i("PosApi", "login hors ligne OK — boutique=${shop.uuid} pos_user=${posUser.uuid}")
        return ApiResult.Success(
            AuthSession(
                token = tokenStore.token ?: "",
                userFullname = known.fullname,
                shop = Shop(shop.uuid, known.shopName, known.shopAddress, tokenStore.lastProjectName),
                offline = true,
            ),
        )
    }

    /** Vrai si le dernier utilisateur validé n'a pas de token réseau à son nom. */
    val needsOnlineAuth: Boolean
        get() {
            // With no last user this is false, so ensureOnlineAuth returns true without logging
            // in.
            val lastUser = tokenStore.lastPosUserUuid ?: return false // aucun utilisateur actif
            val signedAs = tokenStore.tokenUserUuid
            // A token with no recorded owner (tokenUserUuid null) counts as usable for the last
            // user.
            return tokenStore.token == null || (signedAs != null && signedAs != lastUser)
        }

    /**
     * Garantit un vrai token réseau pour le dernier utilisateur validé en rejouant la connexion en
     * ligne avec le PIN en mémoire. Renvoie false si impossible (PIN oublié, aucun utilisateur, échec
     * de la connexion).
     */
    suspend fun ensureOnlineAuth(force: Boolean = false): Boolean = authMutex.withLock {
        // force replays the login even when the stored token already belongs to the last user.
        if (!force && !needsOnlineAuth) return@withLock true
        // sessionPin exists only in memory. After clearAuth, or in a new instance, no replay is
        // possible and this returns false.
        val pin = sessionPin ?: return@withLock false
        val (shop, user) = lastShopAndUser() ?: return@withLock false
        // kotlinx Mutex is not reentrant, so this calls onlineLogin directly. Calling login() here
        // would wait on the lock this block already holds.
        onlineLogin(shop, user, pin, terminalName()) is ApiResult.Success
    }

    /**
     * Vérifie concrètement que le serveur répond. Renvoie true si le serveur répond (quel que soit le
     * statut HTTP), false s'il est injoignable (échec réseau).
     */
    suspend fun probeServer(): Boolean {
        val uuid = tokenStore.lastShopUuid ?: tokenStore.knownShops.firstOrNull()?.uuid
            ?: return NetworkStatus.isOnline() // rien à sonder : on fait confiance au statut Android
        return when (val result = safeApiCall("probe") { api.lookupShop(uuid) }) {
            is ApiResult.Success -> true
            is ApiResult.Error -> !result.isNetworkFailure
        }
    }

    fun currentUserUuid(): String? = tokenStore.lastPosUserUuid
    fun currentShopUuid(): String? = tokenStore.lastShopUuid

    /** Mémorise ce profil boutique+utilisateur pour l'accès hors ligne futur. */
    private suspend fun rememberOfflineUser(
        shopUuid: String,
        posUserUuid: String,
        pin: String,
        fullname: String,
        shopName: String,
        shopAddress: String?,
    ) {
        // The 16-byte salt and the hash are stored as NO_WRAP Base64 so the strings hold no line
        // breaks. pinMatches decodes them the same way.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = hashPin(pin, salt)
        tokenStore.offlineUsers = tokenStore.offlineUsers + (
            offlineUserKey(shopUuid, posUserUuid) to OfflineUser(
                salt = Base64.encodeToString(salt, Base64.NO_WRAP),
                pinHash = Base64.encodeToString(hash, Base64.NO_WRAP),
                fullname = fullname,
                shopName = shopName,
                shopAddress = shopAddress,
            )
            )
    }

    private suspend fun pinMatches(pin: String, known: OfflineUser): Boolean =
        try {
            val candidate = hashPin(pin, Base64.decode(known.salt, Base64.NO_WRAP))
            // isEqual compares every byte instead of stopping at the first difference.
            MessageDigest.isEqual(candidate, Base64.decode(known.pinHash, Base64.NO_WRAP))
        } catch (e: Exception) {
            // Undecodable Base64 or a hashing failure counts as a mismatch, so in offlineLogin it
            // is charged as a wrong PIN.
            false
        }

    /**
     * PBKDF2 with 20,000 iterations and a 256-bit key gives 32 bytes. It runs on
     * Dispatchers.Default so this CPU work stays off the caller's thread.
     */
    private suspend fun hashPin(pin: String, salt: ByteArray): ByteArray =
        withContext(Dispatchers.Default) {
            SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(PBEKeySpec(pin.toCharArray(), salt, PinHashIterations, 256))
                .encoded
        }

    /**
     * The key is "shopUuid|posUserUuid", so one user known in two shops has two separate offline
     * entries.
     */
    private fun offlineUserKey(shopUuid: String, posUserUuid: String) = "$shopUuid|$posUserUuid"

    /**
     * Déconnexion : demande au serveur d'invalider le token, puis efface les identifiants de la
     * session locale, même si l'appel échoue.
     */
    suspend fun logout() {
        // A failed server call does not stop the local credentials from being cleared.
        try {
            api.logout()
        } catch (e: Exception) {
            Log.w("PosApi", "logout — invalidation serveur du token échouée (déconnexion locale appliquée quand même) : ${e.message}")
        }
        clearAuth()
    }

    /** Oublie le token et le PIN de la session en cours. */
    private fun clearAuth() {
        tokenStore.token = null
        tokenStore.tokenUserUuid = null
        sessionPin = null
        offlineUserUuid = null
    }

    fun knownShops() = tokenStore.knownShops

    /** Mémorise la boutique en tête de la liste (dédupliquée). */
    private fun rememberKnownShop(shop: KnownShop) {
        // Moves the shop to the front without duplicates: [A, B] plus B gives [B, A].
        tokenStore.knownShops = listOf(shop) + tokenStore.knownShops.filterNot { it.uuid == shop.uuid }
    }

    /** Oublie une boutique enregistrée. */
    fun forgetKnownShop(uuid: String) {
        tokenStore.knownShops = tokenStore.knownShops.filterNot { it.uuid == uuid }
    }

    /**
     * Reprend la dernière boutique connue : repose l'URL du serveur pour les appels suivants et
     * renvoie le [Shop] correspondant. null si aucune.
     */
    fun resumeLastKnownShop(): Shop? {
        val shop = tokenStore.knownShops.firstOrNull() ?: return null
        tokenStore.baseUrl = shop.baseUrl
        // This overwrites lastProjectName even when the known shop has none.
        tokenStore.lastProjectName = shop.projectName
        return Shop(uuid = shop.uuid, name = shop.name, projectName = shop.projectName)
    }

    /** Efface la session et le dernier couple boutique + utilisateur. */
    fun forgetLastShopAndUser() {
        clearAuth()
        tokenStore.clearLastShopAndUser()
    }

    fun hasStoredToken(): Boolean = tokenStore.token != null

    fun currentSessionOrNull(): AuthSession? {
        // `token` peut être nul après une connexion hors ligne.
        val isOffline = offlineUserUuid != null && offlineUserUuid == tokenStore.lastPosUserUuid
        // With no token and no matching offline login there is no session.
        val token = tokenStore.token ?: if (isOffline) "" else return null
        val shopUuid = tokenStore.lastShopUuid ?: return null
        val shopName = tokenStore.lastShopName ?: return null
        val fullname = tokenStore.lastPosUserFullname ?: return null
        return AuthSession(
            token = token,
            userFullname = fullname,
            shop = Shop(shopUuid, shopName, tokenStore.lastShopAddress, tokenStore.lastProjectName),
            offline = isOffline,
        )
    }

    /**
     * Recharge le dernier couple boutique + utilisateur connu.
     * Retourne null s'il manque l'une de ces informations.
     */
    fun lastShopAndUser(): Pair<Shop, PosUser>? {
        val shopUuid = tokenStore.lastShopUuid ?: return null
        val shopName = tokenStore.lastShopName ?: return null
        val posUserUuid = tokenStore.lastPosUserUuid ?: return null
        val fullname = tokenStore.lastPosUserFullname ?: return null
        return Shop(uuid = shopUuid, name = shopName) to
            PosUser(
                uuid = posUserUuid,
                fullname = fullname,
            )
    }

    private companion object {
        const val MaxOfflineFailures = 5
        const val OfflineLockMs = 60_000L
        const val PinHashIterations = 20_000

        /** Codes HTTP par lesquels le serveur refuse un PIN. */
        val PinRefusedCodes = setOf(401, 403, 422)
    }
}
