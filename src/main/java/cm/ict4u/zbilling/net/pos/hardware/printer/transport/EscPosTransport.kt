package cm.ict4u.zbilling.net.pos.hardware.printer.transport

import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult

/**
 * Transport brut vers une imprimante (USB ou Bluetooth) : reçoit des octets
 * déjà encodés et les envoie tels quels.
 */
interface EscPosTransport {
    val isAvailable: Boolean
    /**
     * Bytes are sent unchanged; the result reports success or failure.
     */
    suspend fun send(bytes: ByteArray): PrinterResult
}
