package cm.ict4u.zbilling.net.pos.hardware.printer.drivers.tspl

import cm.ict4u.zbilling.net.pos.hardware.printer.PosPrinter
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterCapabilities
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterStatus
import cm.ict4u.zbilling.net.pos.hardware.printer.TsplEncoder
import cm.ict4u.zbilling.net.pos.hardware.printer.transport.EscPosTransport

/**
 * Imprimante d'étiquettes TSPL, branchée sur le même type de transport que le
 * ticket de caisse (USB ou Bluetooth). Le texte est encodé par [TsplEncoder].
 */
class TsplLabelPrinter(
    private val transport: EscPosTransport,
    /** Recul du papier après impression, en dots, transmis à l'encodeur TSPL. */
    private val backfeedDots: Int,
) : PosPrinter {

    override val isAvailable: Boolean get() = transport.isAvailable

    /**
     * Same rule as the ESC/POS driver: readiness is only the transport's availability.
     */
    override suspend fun getStatus(): PrinterStatus =
        if (transport.isAvailable) PrinterStatus.Ready else PrinterStatus.NotConnected

    /**
     * backfeedDots is passed on every print, so the paper moves only through the encoded label,
     * never through feed.
     */
    override suspend fun printText(text: String): PrinterResult =
        transport.send(TsplEncoder.encode(text, backfeedDots))

    /** Sans objet pour une imprimante d'étiquettes : rien n'est envoyé. */
    override suspend fun feed(lines: Int): PrinterResult = PrinterResult.Success

    /**
     * Unlike the generic ESC/POS driver, barcode support is advertised here; there is still no QR
     * code or bitmap, and the width is 58 mm.
     */
    override val capabilities = PrinterCapabilities(
        supportsQrCode = false,
        supportsBarcode = true,
        supportsBitmap = false,
        paperWidthMm = 58,
    )
}
