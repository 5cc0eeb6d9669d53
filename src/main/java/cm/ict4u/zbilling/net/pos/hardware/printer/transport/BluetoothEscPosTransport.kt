package cm.ict4u.zbilling.net.pos.hardware.printer.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID

/**
 * Imprimante ESC/POS via un socket **Bluetooth Classique** en **profil SPP**.
 *
 * On ouvre un socket RFCOMM sur l'**UUID du Serial Port Profile**
 * (`00001101-0000-1000-8000-00805F9B34FB`) vers l'appareil dont l'adresse MAC
 * est fournie.
 */
class BluetoothEscPosTransport(
    context: Context,
    private val deviceAddress: String?,
) : EscPosTransport {

    /**
     * Null when the system gives no BluetoothManager or the device has no adapter; isAvailable is
     * then false.
     */
    private val adapter: BluetoothAdapter? =
        (context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Checks only configuration and adapter presence. Pairing, printer power and permissions are
     * not checked here and only show up as failures from send.
     */
    override val isAvailable: Boolean
        get() = deviceAddress != null && adapter != null

    @SuppressLint("MissingPermission")
    override suspend fun send(bytes: ByteArray): PrinterResult = withContext(Dispatchers.IO) {
        // Checked again because callers may call send without consulting isAvailable.
        val address = deviceAddress
            ?: return@withContext PrinterResult.Failure("Aucune imprimante Bluetooth configurée.")
        val bt = adapter
            ?: return@withContext PrinterResult.Failure("Bluetooth non disponible sur ce terminal.")

        var socket: BluetoothSocket? = null
        try {
            val device = bt.getRemoteDevice(address)
            // RFCOMM/SPP : socket sécurisé sur l'UUID du profil série, connexion synchrone
            // (à faire hors thread UI — bloque jusqu'à connexion ou erreur).
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // La découverte ralentit/perturbe la liaison ; on l'arrête avant de connecter.
            try { bt.cancelDiscovery() } catch (_: SecurityException) {}

            socket.connect()
            val out = socket.outputStream
            // Envoi par morceaux : le buffer d'entrée de l'imprimante est limité.
            var offset = 0
            // Example: 2500 bytes are written as 1024, 1024 and 452, each flushed, then the wait
            // is 300 + 2500/10 = 550 ms. An empty array still connects and waits 300 ms.
            while (offset < bytes.size) {
                val len = minOf(CHUNK_SIZE, bytes.size - offset)
                out.write(bytes, offset, len)
                out.flush()
                offset += len
            }
            // Laisse le temps à l'imprimante de vider son buffer interne avant
            // qu'on ferme le socket.
            delay(settleDelayMs(bytes.size))
            PrinterResult.Success
        } catch (e: SecurityException) {
            Log.w(TAG, "Permission Bluetooth manquante pour $address", e)
            PrinterResult.Failure("Permission Bluetooth manquante.")
        } catch (e: IOException) {
            // Appairage absent, imprimante injoignable/éteinte, liaison coupée en cours de route…
            Log.w(TAG, "Échec impression Bluetooth ($address) : ${e.message}", e)
            // The exception message goes back to the caller, with a fixed text when it is null.
            PrinterResult.Failure(e.message ?: "Connexion Bluetooth impossible.")
        } finally {
            // Runs on every path, including cancellation during the delay; a failing close is
            // ignored so it cannot replace the result.
            try { socket?.close() } catch (_: IOException) {}
        }
    }

    private companion object {
        const val TAG = "EscPosPrinter"
        // UUID du Serial Port Profile (SPP) Bluetooth.
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val CHUNK_SIZE = 1024

        /**
         * Attente après l'envoi, avant de fermer la connexion, proportionnelle à
         * la taille du lot : 300 ms plus 1 ms par tranche de 10 octets.
         */
        fun settleDelayMs(sizeBytes: Int): Long = 300L + sizeBytes / 10

    }
}
