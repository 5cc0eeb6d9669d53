/*
 * Either Ready, NotConnected, or an Error carrying its message.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer

sealed class PrinterStatus {
    object Ready : PrinterStatus()
    object NotConnected : PrinterStatus()
    data class Error(val message: String) : PrinterStatus()
}
