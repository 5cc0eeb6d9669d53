/*
 * Builds the point-of-sale app's object graph each time the activity is created and hands it to
 * the Compose UI. A single TokenStore, API service and OfflineStore are shared across the
 * repositories, while two Room databases back the catalog cache and the offline queues. The
 * offline sales repository acts as the hub: the finance and local-hold repositories register with
 * it before it starts syncing in the activity's lifecycle scope, just after connectivity
 * monitoring begins. The printer manager is the only object kept as a field, started in onCreate
 * and stopped in onDestroy.
 */
package cm.ict4u.zbilling.net.pos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import cm.ict4u.zbilling.net.pos.data.api.ApiClient
import cm.ict4u.zbilling.net.pos.data.local.AppDatabase
import cm.ict4u.zbilling.net.pos.data.local.OfflineDatabase
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.offline.OfflineStore
import cm.ict4u.zbilling.net.pos.data.repository.AuthRepository
import cm.ict4u.zbilling.net.pos.data.repository.CatalogRepository
import cm.ict4u.zbilling.net.pos.data.repository.CustomersRepository
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.data.repository.LocalHoldsRepository
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.TokenStore
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.ui.theme.ZBillingPosTheme
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate and read again in onDestroy, so it has to be set before onCreate
     * returns.
     */
    private lateinit var printerManager: PrinterManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create shared instances
        val tokenStore = TokenStore(applicationContext)
        // The API client and AuthRepository are built on the same TokenStore instance.
        val apiService = ApiClient.create(tokenStore)
        val offlineStore = OfflineStore(applicationContext)

        val authRepository = AuthRepository(apiService, tokenStore, offlineStore)

        // Local DB (Room)
        val db = AppDatabase.get(applicationContext)
        // The catalog uses AppDatabase DAOs, while every offline queue below uses the separate
        // OfflineDatabase.
        val catalogRepository = CatalogRepository(
            apiService,
            db.productDao(),
            db.categoryDao(),
            db.syncMetadataDao(),
        )

        // Both the queue repositories and the finance repository take their DAOs from this second
        // database.
        val offlineDb = OfflineDatabase.get(applicationContext)

        // Offline sales queue; the other offline queues register with it.
        val offlineRepository = OfflineSalesRepository(
            apiService = apiService,
            dao = offlineDb.pendingSaleDao(),
            offlineStore = offlineStore,
            authRepository = authRepository,
        )

        // Holds kept in the local database.
        val localHoldsRepository = LocalHoldsRepository(
            api = apiService,
            dao = offlineDb.localHoldDao(),
            auth = authRepository,
        )

        // Finance operations, with their own offline queue.
        val financeRepository = FinanceRepository(
            api = apiService,
            dao = offlineDb.pendingFinanceOpDao(),
            store = offlineStore,
            auth = authRepository,
        )

        // Hook the other offline queues into the shared sync.
        offlineRepository.register(financeRepository)
        // Both registrations come before start is called below, so the queues are already attached
        // when syncing begins.
        offlineRepository.register(localHoldsRepository)

        // Receives the same queue and holds instances that were wired together above.
        val salesRepository = SalesRepository(
            apiService,
            offlineStore,
            authRepository,
            offlineRepository,
            localHoldsRepository,
        )

        val customersRepository = CustomersRepository(
            apiService,
            offlineStore,
            authRepository,
        )

        // Watch connectivity, then start syncing queued operations.
        NetworkStatus.start(applicationContext)
        // Work launched in lifecycleScope is cancelled when the activity is destroyed, so syncing
        // tied to this scope ends with the activity.
        offlineRepository.start(lifecycleScope)

        printerManager = PrinterManager(applicationContext)
        // Paired with stop in onDestroy.
        printerManager.start()

        // Coil loads images through the API's OkHttp client.
        SingletonImageLoader.setSafe { context ->
            ImageLoader.Builder(context)
                .components {
                    // The callFactory lambda supplies the client for image requests, so images go
                    // through the client that ApiClient provides for them.
                    add(OkHttpNetworkFetcherFactory(callFactory = { ApiClient.imageOkHttpClient() }))
                }
                .build()
        }

        enableEdgeToEdge()
        // Everything the UI needs is created before this point, so the composition gets fully
        // wired repositories.
        setContent {
            ZBillingPosTheme {
                Surface(
                    modifier = Modifier,
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // The local holds repository is not passed here, so the UI reaches it only
                    // through the sales repository.
                    MainNavigation(
                        authRepository = authRepository,
                        catalogRepository = catalogRepository,
                        salesRepository = salesRepository,
                        customersRepository = customersRepository,
                        offlineSalesRepository = offlineRepository,
                        financeRepository = financeRepository,
                        printerManager = printerManager,
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // The printer is stopped before the superclass finishes destruction, the reverse of the
        // order used in onCreate.
        printerManager.stop()
        super.onDestroy()
    }
}
