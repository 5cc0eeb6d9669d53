/*
 * Either the singleton Success or a Failure carrying its message.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer

sealed class PrinterResult {
    object Success : PrinterResult()
    data class Failure(val message: String) : PrinterResult()
}
