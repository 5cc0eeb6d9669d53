package cm.ict4u.zbilling.net.pos.hardware.printer

import android.content.Context
import android.util.Log
import cm.ict4u.zbilling.net.pos.hardware.printer.drivers.elite.ElitePrinter
import cm.ict4u.zbilling.net.pos.hardware.printer.drivers.escpos.GenericEscPosPrinter
import cm.ict4u.zbilling.net.pos.hardware.printer.drivers.tspl.TsplLabelPrinter
import cm.ict4u.zbilling.net.pos.hardware.printer.transport.BluetoothEscPosTransport
import cm.ict4u.zbilling.net.pos.hardware.printer.transport.UsbEscPosTransport

/**
 * Résout l'imprimante active selon les préférences (cf. [PrinterPreferences]).
 *
 * - [start] : bind l'imprimante Elite.
 * - [stop]  : libère le binding.
 * - [currentPrinter] : retourne le driver correspondant au type choisi. Pour les
 *   imprimantes ESC/POS et TSPL, une nouvelle instance est construite à chaque appel.
 */
class PrinterManager(context: Context) {
    /**
     * Only the application context is kept, because drivers built later in currentPrinter()
     * capture it.
     */
    private val appContext = context.applicationContext
    /**
     * This is the single Elite instance, bound by start() and unbound by stop(). Other drivers are
     * rebuilt on every call, so preference changes apply immediately.
     */
    private val elitePrinter = ElitePrinter(appContext)
    private val preferences = PrinterPreferences(appContext)

    fun start() {
        elitePrinter.bind()
    }

    fun stop() {
        elitePrinter.unbind()
    }

    /** Libellé lisible du driver courant (ex. pour l'écran imprimantes). */
    fun currentPrinterLabel(): String = when (preferences.printerType) {
        PrinterType.ELITE        -> "Elite HPOS (intégrée)"
        PrinterType.BLUETOOTH    -> "ESC/POS Bluetooth${deviceSuffix(preferences.bluetoothDeviceName)}"
        PrinterType.USB          -> "ESC/POS USB${deviceSuffix(preferences.usbDeviceName)}"
        // TSPL shares the Bluetooth device preferences with the ESC/POS Bluetooth type.
        PrinterType.TSPL_BLUETOOTH -> "Étiquettes TSPL Bluetooth${deviceSuffix(preferences.bluetoothDeviceName)}"
    }

    /** Statut court de l'imprimante selon son type (écran imprimantes). */
    fun currentPrinterStatusLabel(): String {
        // For non-Elite types this builds a fresh driver just to read isAvailable, so the label
        // reflects whether a device is chosen.
        val connected = currentPrinter().isAvailable
        return when (preferences.printerType) {
            PrinterType.ELITE -> if (connected) "connectée" else "non connectée"
            else              -> if (connected) "appareil choisi" else "aucun appareil choisi"
        }
    }

    /**
     * Only null drops the suffix. An empty name still gives " ()".
     */
    private fun deviceSuffix(name: String?) = if (name != null) " ($name)" else ""

    fun currentPrinter(): PosPrinter {
        val type = preferences.printerType
        Log.d("PrinterManager", "Driver résolu : $type")
        return when (type) {
            PrinterType.ELITE -> elitePrinter
            PrinterType.BLUETOOTH -> GenericEscPosPrinter(
                BluetoothEscPosTransport(appContext, preferences.bluetoothDeviceAddress),
            )
            PrinterType.USB -> GenericEscPosPrinter(
                UsbEscPosTransport(appContext, preferences.usbDeviceName),
            )
            PrinterType.TSPL_BLUETOOTH -> TsplLabelPrinter(
                BluetoothEscPosTransport(appContext, preferences.bluetoothDeviceAddress),
                preferences.tsplBackfeedDots,
            )
        }
    }
}
