/*
 * Handles the result of a USB permission request. On a grant, it saves the device name to the
 * printer preferences and copies it into Compose state. On a refusal, it shows a message to the
 * user.
 */
package cm.ict4u.zbilling.net.pos.ui.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.runtime.MutableState
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterPreferences

/**
 * Traite le résultat de la demande de permission USB (EXTRA_PERMISSION_GRANTED).
 */
internal class UsbPermissionReceiver(
    private val preferences: PrinterPreferences,
    private val usbDeviceNameState: MutableState<String>,
    private val testMessageState: MutableState<String>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action is ignored, and so is a null intent.
        if (intent?.action != ACTION_USB_PERMISSION) return
        // If the intent has no device extra, nothing is stored or reported.
        val device = intent.getUsbDeviceExtra() ?: return
        // A missing grant flag defaults to false, so it counts as a refusal.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            preferences.usbDeviceName = device.deviceName
            usbDeviceNameState.value = device.deviceName
        } else {
            testMessageState.value = "Permission USB refusée."
        }
    }
}
