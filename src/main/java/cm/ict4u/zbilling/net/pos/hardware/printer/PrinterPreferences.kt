/*
 * Keeps printer settings in the private "printer_settings" SharedPreferences file: printer kind,
 * Bluetooth address and name, USB device name and TSPL backfeed dots. Getters read storage each
 * time, and setters use apply(), so writes reach disk in the background.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer

import android.content.Context
import android.content.SharedPreferences

class PrinterPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("printer_settings", Context.MODE_PRIVATE)

    var printerType: PrinterType
        get() {
            val name = prefs.getString(KEY_TYPE, null)
            // An absent or unrecognised stored name falls back to ELITE.
            return PrinterType.entries.firstOrNull { it.name == name } ?: PrinterType.ELITE
        }
        set(value) = prefs.edit().putString(KEY_TYPE, value.name).apply()

    var bluetoothDeviceAddress: String?
        get() = prefs.getString(KEY_BT_ADDRESS, null)
        set(value) = prefs.edit().putString(KEY_BT_ADDRESS, value).apply()

    var bluetoothDeviceName: String?
        get() = prefs.getString(KEY_BT_NAME, null)
        set(value) = prefs.edit().putString(KEY_BT_NAME, value).apply()

    var usbDeviceName: String?
        get() = prefs.getString(KEY_USB_NAME, null)
        set(value) = prefs.edit().putString(KEY_USB_NAME, value).apply()

    /**
     * Returns TsplEncoder.DEFAULT_BACKFEED_DOTS until a value has been saved.
     */
    var tsplBackfeedDots: Int
        get() = prefs.getInt(KEY_TSPL_BACKFEED, TsplEncoder.DEFAULT_BACKFEED_DOTS)
        set(value) = prefs.edit().putInt(KEY_TSPL_BACKFEED, value).apply()

    private companion object {
        const val KEY_TYPE = "printer_type"
        const val KEY_BT_ADDRESS = "bluetooth_device_address"
        const val KEY_BT_NAME = "bluetooth_device_name"
        const val KEY_USB_NAME = "usb_device_name"
        const val KEY_TSPL_BACKFEED = "tspl_backfeed_dots"
    }
}
