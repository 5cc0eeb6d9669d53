/*
 * Drives a printer that runs in another process through Android messaging. bind() asks the system
 * for the terminal's print service, and the connection callback wraps the returned binder in a
 * Messenger kept in service. printText packs the text into a Bundle on a MSG_PRINT message and
 * sends it one way; feed reuses printText with newline text. isAvailable and getStatus both look
 * only at whether service is set, so callers must call bind and wait for the connection before
 * printing, and unbind drops both the binding and the messenger.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer.drivers.elite

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import cm.ict4u.zbilling.net.pos.hardware.printer.PosPrinter
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterCapabilities
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterStatus

/**
 * Imprimante intégrée du terminal Elite HPOS. Le texte est confié au service d'impression du
 * terminal, lié par [bind] : chaque envoi est un [Message] [MSG_PRINT] portant le texte sous
 * [KEY_TEXT], remis au [Messenger] que le service renvoie.
 */
class ElitePrinter(private val context: Context) : PosPrinter {

    @Volatile
    private var service: Messenger? = null
    /**
     * True only while a bindService call has been accepted and unbind has not run since; it stops
     * bind from binding twice and unbind from unbinding a connection that was never made.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        // A null binder (no service behind the intent) leaves the printer unavailable.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = binder?.let { Messenger(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    /**
     * The messenger is not set when this returns: it arrives later in onServiceConnected, so
     * isAvailable stays false until then. A refused binding (false or SecurityException) leaves
     * bound false, so a later call tries again.
     */
    fun bind() {
        if (bound) return
        val intent = Intent(ACTION_PRINT).setPackage(SERVICE_PACKAGE)
        bound = try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            Log.w(TAG, "Service d'impression Elite refusé", e)
            false
        }
    }

    /**
     * Clearing service here makes the printer unavailable at once, without waiting for any
     * connection callback.
     */
    fun unbind() {
        if (bound) context.unbindService(connection)
        bound = false
        service = null
    }

    override val isAvailable: Boolean get() = service != null

    override val capabilities = PrinterCapabilities(
        supportsQrCode = false,
        supportsBarcode = false,
        supportsBitmap = false,
        paperWidthMm = 58,
    )

    /**
     * Success means only that the message reached the service's messenger; send is one-way and no
     * reply is awaited, so nothing here learns whether paper came out.
     */
    override suspend fun printText(text: String): PrinterResult {
        val target = service ?: return PrinterResult.Failure("Imprimante Elite non connectée.")
        val message = Message.obtain(null, MSG_PRINT).apply { data = Bundle().apply { putString(KEY_TEXT, text) } }
        return try {
            target.send(message)
            PrinterResult.Success
        } catch (e: RemoteException) {
            Log.w(TAG, "Échec impression Elite : ${e.message}", e)
            // Dropping the dead messenger makes later calls fail fast with the not-connected
            // message until onServiceConnected sets a new one.
            service = null
            PrinterResult.Failure("Service d'impression Elite injoignable.")
        }
    }

    /**
     * Negative counts become zero, e.g. feed(-2) sends an empty text while feed(3) sends three
     * newlines.
     */
    override suspend fun feed(lines: Int): PrinterResult = printText("\n".repeat(lines.coerceAtLeast(0)))

    override suspend fun getStatus(): PrinterStatus =
        if (service != null) PrinterStatus.Ready else PrinterStatus.NotConnected

    companion object {
        private const val TAG = "ElitePrinter"
        /** Action et paquet du service d'impression intégré du terminal. */
        const val ACTION_PRINT = "cm.ict4u.zbilling.net.pos.elite.PRINT"
        const val SERVICE_PACKAGE = "cm.ict4u.zbilling.net.pos.elite"
        const val MSG_PRINT = 1
        const val KEY_TEXT = "text"
    }
}
