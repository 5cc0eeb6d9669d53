/*
 * Describes what a printer supports: QR codes, barcodes, bitmaps, and paper width in millimetres.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer

data class PrinterCapabilities(
    val supportsQrCode: Boolean,
    val supportsBarcode: Boolean,
    val supportsBitmap: Boolean,
    val paperWidthMm: Int,
)
