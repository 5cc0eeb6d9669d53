/*
 * Sends already-encoded printer bytes to a USB device chosen by its key in the system device list,
 * working on the IO dispatcher. send resolves the device, checks permission, picks a bulk OUT
 * endpoint, opens a connection, claims the interface and writes the buffer. Release and close
 * always run in finally once the connection is open. Errors come back as PrinterResult.Failure
 * rather than exceptions.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer.transport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imprimante ESC/POS via USB-OTG natif Android (android.hardware.usb.UsbManager +
 * bulkTransfer direct).
 */
class UsbEscPosTransport(context: Context, private val deviceName: String?) : EscPosTransport {

    private val usbManager: UsbManager =
        context.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Looked up fresh on each call, so an unplugged device or a null name yields null.
     */
    private fun resolveDevice(): UsbDevice? =
        deviceName?.let { usbManager.deviceList[it] }

    /**
     * Queries UsbManager on every read; true only when the device is present and permission is
     * granted.
     */
    override val isAvailable: Boolean
        get() = resolveDevice()?.let { usbManager.hasPermission(it) } == true

    override suspend fun send(bytes: ByteArray): PrinterResult = withContext(Dispatchers.IO) {
        val device = resolveDevice()
            ?: return@withContext PrinterResult.Failure("Aucune imprimante USB configurée ou débranchée.")

        if (!usbManager.hasPermission(device)) {
            return@withContext PrinterResult.Failure(
                "Permission USB non accordée — ouvrez Réglages imprimante.",
            )
        }

        // Returns the first bulk OUT endpoint found, or null if the device has none.
        val (iface, endpoint) = findBulkOutEndpoint(device)
            ?: return@withContext PrinterResult.Failure("Interface USB imprimante introuvable.")

        val connection = usbManager.openDevice(device)
            ?: return@withContext PrinterResult.Failure("Connexion USB impossible.")

        try {
            // Passing true forces the claim even if a kernel driver holds the interface.
            connection.claimInterface(iface, true)
            // The whole buffer goes out in a single transfer with a 5000 ms timeout. A negative
            // return, or fewer bytes than the buffer holds, counts as failure.
            val sent = connection.bulkTransfer(endpoint, bytes, bytes.size, 5000)
            // A 300-byte ticket with 120 bytes sent, or -1, gives Failure.
            if (sent < bytes.size) {
                Log.w(TAG, "bulkTransfer a échoué ($sent / ${bytes.size} octets) pour ${device.deviceName}")
                PrinterResult.Failure("Échec de l'envoi USB.")
            } else {
                PrinterResult.Success
            }
        } catch (e: Exception) {
            Log.w(TAG, "Échec impression USB (${device.deviceName}) : ${e.message}", e)
            PrinterResult.Failure(e.message ?: "Erreur imprimante USB.")
        } finally {
            // Release is guarded so that close() still runs if it throws.
            try { connection.releaseInterface(iface) } catch (_: Exception) {}
            connection.close()
        }
    }

    /**
     * Interfaces are scanned by index, then their endpoints; the first match wins and later ones
     * are ignored.
     */
    private fun findBulkOutEndpoint(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            for (j in 0 until iface.endpointCount) {
                val endpoint = iface.getEndpoint(j)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    return iface to endpoint
                }
            }
        }
        return null
    }

    private companion object {
        const val TAG = "EscPosPrinter"
    }
}
