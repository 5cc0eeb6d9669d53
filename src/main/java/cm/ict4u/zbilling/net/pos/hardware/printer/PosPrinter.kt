package cm.ict4u.zbilling.net.pos.hardware.printer

/**
 * Abstraction unifiée de l'imprimante. Le driver concret est résolu par
 * [PrinterManager] selon les préférences (Elite, ESC/POS Bluetooth/USB ou TSPL).
 */
interface PosPrinter {
    /** Vrai si l'imprimante est joignable. */
    val isAvailable: Boolean
    /**
     * Callers check this before printing QR codes, barcodes or bitmaps, or sizing to paper width.
     */
    val capabilities: PrinterCapabilities

    suspend fun printText(text: String): PrinterResult

    /** Fait avancer le papier de [lines] sauts de ligne. */
    suspend fun feed(lines: Int): PrinterResult

    suspend fun getStatus(): PrinterStatus
}
