/*
 * Entry names are persisted, so renaming one resets saved choices to ELITE.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer

enum class PrinterType {
    ELITE,

    BLUETOOTH,

    USB,

    TSPL_BLUETOOTH,
}
