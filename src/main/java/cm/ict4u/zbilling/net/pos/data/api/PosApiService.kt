/*
 * Declares the Retrofit contract for the point-of-sale backend: each suspend method maps to one
 * HTTP call under api/pos/, and Retrofit builds the request from the annotations and decodes the
 * reply into an ApiSuccess wrapper around a per-endpoint DTO. Many calls are scoped to a shop by
 * sending its UUID as the shop_id query parameter. Relative paths without a leading slash are
 * resolved against the base URL the Retrofit instance is built with. The methods must be called
 * from coroutines, and because they return the body type rather than Response, a non-2xx status
 * surfaces as an HttpException instead of a value.
 */
package cm.ict4u.zbilling.net.pos.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface PosApiService {

    @GET("api/pos/customers")
    suspend fun searchCustomers(@Query("q") query: String): ApiSuccess<CustomersSearchDataDto>

    /**
     * role defaults to null, in which case Retrofit omits it and only q is sent; a non-null role
     * is appended to the query as role=<value>.
     */
    @GET("api/pos/contacts")
    suspend fun searchContacts(
        @Query("q") query: String,
        @Query("role") role: String? = null,
    ): ApiSuccess<ContactsSearchDataDto>

    /**
     * shop_id and page are always sent; Retrofit leaves q, customer_uuid and mode out of the URL
     * when they are null.
     */
    @GET("api/pos/invoices/unpaid")
    suspend fun unpaidInvoices(
        @Query("shop_id") shopUuid: String,
        @Query("q") query: String?,
        @Query("customer_uuid") customerUuid: String?,
        @Query("page") page: Int,
        @Query("mode") mode: String? = null,
    ): ApiSuccess<UnpaidInvoicesDataDto>

    /**
     * Scoped by customer only (the general list when null); no shop_id is sent.
     */
    @GET("api/pos/payment-methods")
    suspend fun listPaymentMethods(
        @Query("customer_uuid") customerUuid: String?,
    ): ApiSuccess<PaymentMethodsDataDto>

    /**
     * payInvoice and payPurchaseInvoice post to the same URL and differ only in their body and
     * response types, so the method chosen decides how the payload is serialized and how the reply
     * is decoded.
     */
    @POST("api/pos/invoices/{uuid}/payments")
    suspend fun payInvoice(
        @Path("uuid") uuid: String,
        @Body request: InvoicePaymentRequest,
    ): ApiSuccess<InvoicePaymentDataDto>

    @POST("api/pos/invoices/{uuid}/payments")
    suspend fun payPurchaseInvoice(
        @Path("uuid") uuid: String,
        @Body request: PurchasePaymentRequest,
    ): ApiSuccess<PurchasePaymentDataDto>

    /**
     * createContact and createCustomer call different endpoints but both decode the reply as
     * CustomerCreateDataDto.
     */
    @POST("api/pos/contacts")
    suspend fun createContact(
        @Body request: ContactCreateRequest,
    ): ApiSuccess<CustomerCreateDataDto>

    @POST("api/pos/customers")
    suspend fun createCustomer(
        @Body request: CustomerCreateRequest,
    ): ApiSuccess<CustomerCreateDataDto>

    /**
     * Force un read timeout de 60s pour cet appel via le header X-Pos-Read-Timeout.
     */
    @Headers("X-Pos-Read-Timeout: 60")
    @POST("api/pos/sales/batch")
    suspend fun createSalesBatch(
        @Body request: SaleBatchRequest,
    ): ApiSuccess<SaleBatchDataDto>

    @GET("api/pos/shops/{uuid}/pos-users")
    suspend fun listPosUsers(@Path("uuid") shopUuid: String): ApiSuccess<PosUsersDataDto>

    @GET("api/pos/shops/{uuid}")
    suspend fun lookupShop(@Path("uuid") uuid: String): ApiSuccess<ShopDto>

    @POST("api/pos/auth/login")
    suspend fun login(@Body request: LoginRequest): ApiSuccess<LoginDataDto>

    @POST("api/pos/auth/logout")
    suspend fun logout(): ApiSuccess<List<String>>

    @GET("api/pos/me")
    suspend fun me(): ApiSuccess<MeDataDto>

    // --- Catalogue ---

    @GET("api/pos/categories")
    suspend fun listCategories(
        @Query("shop_id") shopUuid: String,
        @Query("all") all: Int? = null,
    ): ApiSuccess<CategoriesDataDto>

    @POST("api/pos/products")
    suspend fun createProduct(@Body request: ProductWriteRequest): ApiSuccess<ProductItemDataDto>

    @PUT("api/pos/products/{uuid}")
    suspend fun updateProduct(
        @Path("uuid") uuid: String,
        @Body request: ProductWriteRequest,
    ): ApiSuccess<ProductItemDataDto>

    /**
     * No request body is sent with this DELETE; the shop travels as the shop_id query parameter,
     * and the reply data is decoded as a list of strings.
     */
    @DELETE("api/pos/products/{uuid}")
    suspend fun deleteProduct(
        @Path("uuid") uuid: String,
        @Query("shop_id") shopUuid: String,
    ): ApiSuccess<List<String>>

    @Multipart
    @POST("api/pos/products/{uuid}/image")
    suspend fun uploadProductImage(
        @Path("uuid") uuid: String,
        @Part("shop_id") shopUuid: RequestBody,
        @Part image: MultipartBody.Part,
    ): ApiSuccess<ProductItemDataDto>

    // --- Sessions de caisse ---

    @GET("api/pos/sessions/check")
    suspend fun checkSession(@Query("shop_id") shopUuid: String): ApiSuccess<SessionCheckDataDto>

    /**
     * sessionStatus and zReport both decode into SessionReportDataDto; zReport differs by also
     * requiring session_uuid in the query alongside shop_id.
     */
    @GET("api/pos/sessions/status")
    suspend fun sessionStatus(@Query("shop_id") shopUuid: String): ApiSuccess<SessionReportDataDto>

    @POST("api/pos/sessions/open")
    suspend fun openSession(@Body request: SessionOpenRequest): ApiSuccess<SessionOpenDataDto>

    @POST("api/pos/sessions/close")
    suspend fun closeSession(@Body request: SessionCloseRequest): ApiSuccess<SessionCloseDataDto>

    @GET("api/pos/sessions/z-report")
    suspend fun zReport(
        @Query("shop_id") shopUuid: String,
        @Query("session_uuid") sessionUuid: String,
    ): ApiSuccess<SessionReportDataDto>

    // --- Ventes & mises en attente ---

    @GET("api/pos/sales")
    suspend fun listSales(@Query("shop_id") shopUuid: String): ApiSuccess<SalesListDataDto>

    @GET("api/pos/sales/{uuid}")
    suspend fun saleDetail(
        @Path("uuid") uuid: String,
        @Query("shop_id") shopUuid: String,
    ): ApiSuccess<SaleDetailDataDto>

    @POST("api/pos/sales")
    suspend fun createSale(@Body request: SaleRequest): ApiSuccess<SaleDataDto>

    @GET("api/pos/holds")
    suspend fun listHolds(@Query("shop_id") shopUuid: String): ApiSuccess<HoldsListDataDto>

    @POST("api/pos/holds")
    suspend fun createHold(@Body request: HoldCreateRequest): ApiSuccess<HoldCreateDataDto>

    @GET("api/pos/holds/{uuid}")
    suspend fun holdDetail(
        @Path("uuid") uuid: String,
        @Query("shop_id") shopUuid: String,
    ): ApiSuccess<HoldDetailDataDto>

    /**
     * updateHold sends the changes as the JSON body of a PUT and gets back the same
     * HoldDetailDataDto shape that holdDetail returns.
     */
    @PUT("api/pos/holds/{uuid}")
    suspend fun updateHold(
        @Path("uuid") uuid: String,
        @Body request: HoldUpdateRequest,
    ): ApiSuccess<HoldDetailDataDto>

    /**
     * resumeHold is a GET, so it carries no body; the hold is picked by the path UUID and the shop
     * by shop_id.
     */
    @GET("api/pos/holds/{uuid}/resume")
    suspend fun resumeHold(
        @Path("uuid") uuid: String,
        @Query("shop_id") shopUuid: String,
    ): ApiSuccess<HoldResumeDataDto>

    @DELETE("api/pos/holds/{uuid}")
    suspend fun cancelHold(
        @Path("uuid") uuid: String,
        @Query("shop_id") shopUuid: String,
    ): ApiSuccess<List<String>>

    // --- Finances ---

    @GET("api/pos/finances/context")
    suspend fun financeContext(@Query("shop_id") shopUuid: String): ApiSuccess<FinanceContextDto>

    @GET("api/pos/finances/reasons")
    suspend fun financeReasons(
        @Query("shop_id") shopUuid: String,
        @Query("op_type") opType: String,
    ): ApiSuccess<FinanceReasonsDto>

    /**
     * sessionUuid defaults to null and is then left out of the URL, so the request sends only
     * shop_id.
     */
    @GET("api/pos/finances/operations")
    suspend fun financeOperations(
        @Query("shop_id") shopUuid: String,
        @Query("session_uuid") sessionUuid: String? = null,
    ): ApiSuccess<FinanceOperationsDataDto>

    @GET("api/pos/finances/operations/{uuid}")
    suspend fun financeOperation(
        @Path("uuid") uuid: String,
        @Query("shop_id") shopUuid: String,
    ): ApiSuccess<FinanceOperationDetailDataDto>

    @GET("api/pos/finances/favorites")
    suspend fun financeFavorites(@Query("shop_id") shopUuid: String): ApiSuccess<FinanceFavoritesDataDto>

    /**
     * The wallet is picked by the path UUID, while the movement details travel in the JSON body.
     */
    @POST("api/pos/finances/wallets/{uuid}/movements")
    suspend fun walletMovement(
        @Path("uuid") walletUuid: String,
        @Body request: WalletMovementRequest,
    ): ApiSuccess<WalletMovementDataDto>

    @POST("api/pos/finances/transfers")
    suspend fun transferFunds(@Body request: TransferRequest): ApiSuccess<TransferDataDto>

    @POST("api/pos/finances/operations")
    suspend fun recordFinanceOperation(
        @Body request: FinanceOperationRequest,
    ): ApiSuccess<FinanceOperationDataDto>

    @POST("api/pos/finances/favorites/pin")
    suspend fun pinFinanceFavorite(@Body request: FavoritePinRequest): ApiSuccess<FavoritePinDataDto>

    // --- Sync incrémentale ---

    /**
     * A null updatedSince leaves updated_since out of the query: the server returns the whole
     * catalogue.
     */
    @GET("api/pos/products/sync")
    suspend fun syncProducts(
        @Query("shop_id") shopUuid: String,
        @Query("updated_since") updatedSince: String?,
    ): ApiSuccess<ProductSyncDataDto>
}
