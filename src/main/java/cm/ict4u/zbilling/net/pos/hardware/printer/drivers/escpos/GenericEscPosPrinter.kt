package cm.ict4u.zbilling.net.pos.hardware.printer.drivers.escpos

import cm.ict4u.zbilling.net.pos.hardware.printer.EscPosEncoder
import cm.ict4u.zbilling.net.pos.hardware.printer.PosPrinter
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterCapabilities
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterStatus
import cm.ict4u.zbilling.net.pos.hardware.printer.transport.EscPosTransport

/**
 * Imprimante thermique ESC/POS générique. Les octets sont produits par
 * [EscPosEncoder] puis confiés à un [EscPosTransport] (USB ou Bluetooth).
 */
class GenericEscPosPrinter(private val transport: EscPosTransport) : PosPrinter {

    override val isAvailable: Boolean get() = transport.isAvailable

    /**
     * Status only reflects whether the transport is available; nothing is queried from the printer
     * itself.
     */
    override suspend fun getStatus(): PrinterStatus =
        if (transport.isAvailable) PrinterStatus.Ready else PrinterStatus.NotConnected

    override suspend fun printText(text: String): PrinterResult =
        transport.send(EscPosEncoder.encode(text))

    override suspend fun feed(lines: Int): PrinterResult =
        transport.send(EscPosEncoder.feed(lines))

    /**
     * Fixed capabilities: this driver advertises no QR code, barcode or bitmap support, on 58 mm
     * paper.
     */
    override val capabilities = PrinterCapabilities(
        supportsQrCode = false,
        supportsBarcode = false,
        supportsBitmap = false,
        paperWidthMm = 58,
    )
}
