/*
 * Looks up customers online or, when the device is offline or the call fails on the network, among
 * customers already seen, and creates customers online only. Each successful search or creation
 * goes through remember, which writes a per-shop list in the OfflineStore that searchKnown later
 * reads. The cache key is built from the current shop uuid each time it is read, so each shop
 * keeps its own list.
 */
package cm.ict4u.zbilling.net.pos.data.repository

import cm.ict4u.zbilling.net.pos.data.api.CustomerCreateRequest
import cm.ict4u.zbilling.net.pos.data.api.CustomerDto
import cm.ict4u.zbilling.net.pos.data.api.PosApiService
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.offline.OfflineStore
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Clients : recherche (en ligne, ou parmi les clients déjà vus hors ligne) et création.
 */
class CustomersRepository(
    private val api: PosApiService,
    private val store: OfflineStore,
    private val auth: AuthRepository,
) {
    /**
     * The same list serializer is used to read and write the cache, so both sides agree on the
     * stored format.
     */
    private val serializer: KSerializer<List<CustomerDto>> = ListSerializer(CustomerDto.serializer())

    /** Clé du cache des clients déjà vus, par boutique. */
    private val cacheKey: String
        get() = "customers|${auth.currentShopUuid().orEmpty()}"

    /**
     * A missing cache entry is treated as an empty list.
     */
    private fun known(): List<CustomerDto> = store.get(cacheKey, serializer) ?: emptyList()

    /**
     * Puts the given customers first and drops older entries with the same uuid. For example,
     * cache [A, B, C] plus [B, D] gives [B, D, A, C], cut to MaxKnownCustomers.
     */
    private fun remember(customers: List<CustomerDto>) {
        // Skips the store read and write when there is nothing to add.
        if (customers.isEmpty()) return
        val seen = customers.map { it.uuid }.toSet()
        val existing = known().filter { it.uuid !in seen }
        store.put(cacheKey, serializer, (customers + existing).take(MaxKnownCustomers))
    }

    /**
     * Names match without regard to case, phones match as a plain substring, and a customer with a
     * null phone matches only by name.
     */
    private fun searchKnown(query: String): List<Customer> =
        known()
            .filter { it.fullname.contains(query, ignoreCase = true) || it.phone?.contains(query) == true }
            .take(MaxOfflineResults)
            .map { it.toDomain() }

    suspend fun search(query: String): ApiResult<List<Customer>> {
        // Offline, the result is always Success, even when the cache holds no match.
        if (!NetworkStatus.isOnline()) {
            return ApiResult.Success(searchKnown(query))
        }
        return when (val result = safeApiCall("searchCustomers") { api.searchCustomers(query).data.customers }) {
            is ApiResult.Success -> {
                remember(result.data)
                ApiResult.Success(result.data.map { it.toDomain() })
            }
            is ApiResult.Error ->
                if (result.isNetworkFailure) ApiResult.Success(searchKnown(query)) else result
        }
    }

    /** En ligne uniquement : créer un client n'a pas de version hors ligne. */
    suspend fun create(
        name: String?, firstname: String?, contactType: String?, niu: String?,
        rc: String?, phone: String?, whatsapp: String?, email: String?, address: String?,
    ): ApiResult<Customer> {
        val result = safeApiCall("createCustomer") {
            val data = api.createCustomer(
                CustomerCreateRequest(name, firstname, contactType, niu, rc, phone, whatsapp, email, address),
            ).data
            // Caches the new customer right after creation so it can be found offline later.
            remember(listOf(CustomerDto(data.uuid, data.fullname, phone)))
            Customer(data.uuid, data.fullname, phone)
        }
        // Replaces a network failure with a message saying the sale can go on without a customer
        // or with a known one.
        return if (result is ApiResult.Error && result.isNetworkFailure) {
            ApiResult.Error(
                "Pas de connexion : un nouveau client ne peut être créé qu'en ligne. " +
                    "Faites la vente sans client, ou avec un client déjà connu du terminal.",
            )
        } else {
            result
        }
    }

    private fun CustomerDto.toDomain(): Customer = Customer(uuid, fullname, phone, taxMode)

    private companion object {
        /** Nombre maximal de clients gardés dans le cache. */
        const val MaxKnownCustomers = 500

        /** Nombre maximal de résultats d'une recherche hors ligne. */
        const val MaxOfflineResults = 20
    }
}
