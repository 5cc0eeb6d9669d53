package cm.ict4u.zbilling.net.pos.ui.pos

import com.google.zxing.BarcodeFormat

/** The codes printed on products: EAN/UPC retail codes and the usual linear codes. */
val productBarcodeFormats: List<BarcodeFormat> = listOf(
    BarcodeFormat.EAN_13,
    BarcodeFormat.EAN_8,
    BarcodeFormat.UPC_A,
    BarcodeFormat.UPC_E,
    BarcodeFormat.CODE_128,
    BarcodeFormat.CODE_39,
    BarcodeFormat.ITF,
)
