/*
 * Lets the user pick the printer kind and device, tune the TSPL label backfeed and send a test
 * print, writing choices straight to PrinterPreferences. Local Compose state mirrors each
 * preference and is updated in the same click, so the radio rows redraw at once. A USB device
 * without permission goes through a system permission request. Its answer comes back as an
 * ACTION_USB_PERMISSION broadcast to a receiver registered for the screen's lifetime, which is
 * handed the usbDeviceName and testMessage states. Bluetooth devices are the bonded ones, listed
 * once BLUETOOTH_CONNECT is granted on Android 12 and later.
 */
package cm.ict4u.zbilling.net.pos.ui.settings

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterPreferences
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterType
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The PendingIntent built in chooseUsb and the receiver's IntentFilter both use this action, so
 * the two must stay equal for the answer to arrive.
 */
internal const val ACTION_USB_PERMISSION = "cm.ict4u.zbilling.net.pos.USB_PERMISSION"

// 8 dots/mm on the TSPL head: 80 dots per centimetre; the −/+ buttons step half a centimetre.
private const val DOTS_PER_CM = 80
/**
 * One tap of − or + moves 40 dots, for example from 120 dots (1,5 cm) to 80 dots (1,0 cm).
 */
private const val BACKFEED_STEP_DOTS = 40

/** Appareil USB joint au résultat de la demande de permission. */
internal fun Intent.getUsbDeviceExtra(): UsbDevice? =
    IntentCompat.getParcelableExtra(this, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)

/**
 * The when has no else branch, so adding a PrinterType entry requires a label here.
 */
private fun typeLabel(type: PrinterType) = when (type) {
    PrinterType.ELITE -> "Elite HPOS (intégrée)"
    PrinterType.BLUETOOTH -> "ESC/POS Bluetooth"
    PrinterType.USB -> "ESC/POS USB"
    PrinterType.TSPL_BLUETOOTH -> "Étiquettes TSPL Bluetooth"
}

/**
 * Uses the French locale, so the decimal separator is a comma: 120 dots gives "1,5". This is why
 * the Apply button swaps ',' for '.' before parsing.
 */
private fun cmLabel(dots: Int) = String.format(Locale.FRANCE, "%.1f", dots.toDouble() / DOTS_PER_CM)

/**
 * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older versions count as
 * granted.
 */
private fun bluetoothGranted(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

/** Appareils Bluetooth appairés (adresse → nom) ; vide sans adaptateur ni permission. */
@SuppressLint("MissingPermission")
private fun bondedDevices(context: Context): List<Pair<String, String>> = try {
    // A missing manager or adapter yields an empty list through orEmpty. A device with no name is
    // labelled by its address.
    context.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices.orEmpty()
        .map { it.address to (it.name ?: it.address) }
} catch (_: SecurityException) {
    // A SecurityException, such as when the permission is missing at call time, also gives an
    // empty list.
    emptyList()
}

/**
 * Réglages imprimante : type d'imprimante, appareil Bluetooth ou USB, recul TSPL et test
 * d'impression. Chaque choix est enregistré aussitôt dans [PrinterPreferences], que
 * [PrinterManager] relit à chaque impression.
 */
@Composable
fun PrinterSettingsScreen(
    printerManager: PrinterManager,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember { PrinterPreferences(context) }
    var type by remember { mutableStateOf(preferences.printerType) }
    var bluetoothAddress by remember { mutableStateOf(preferences.bluetoothDeviceAddress) }
    var bluetoothAllowed by remember { mutableStateOf(bluetoothGranted(context)) }
    // Kept as a MutableState object rather than a delegate, so the same instance can be handed to
    // UsbPermissionReceiver; testMessage below is kept the same way.
    val usbDeviceName = remember { mutableStateOf(preferences.usbDeviceName ?: "") }
    val testMessage = remember { mutableStateOf("") }
    var backfeedDots by remember { mutableIntStateOf(preferences.tsplBackfeedDots) }
    // The text field starts out showing the saved backfeed in centimetres, e.g. "1,5" for 120
    // dots.
    var measuredCm by remember { mutableStateOf(cmLabel(backfeedDots)) }
    var isPrinting by remember { mutableStateOf(false) }
    val usbManager = remember { context.getSystemService(Context.USB_SERVICE) as UsbManager }

    // The grant result updates bluetoothAllowed, which recomposes the Bluetooth section and
    // re-reads the bonded devices keyed on that flag.
    val bluetoothPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        bluetoothAllowed = it
    }

    // The receiver lives as long as the screen; the effect's result unregisters it.
    DisposableEffect(context) {
        // A new receiver is registered whenever the effect's key, the context, changes.
        val receiver = UsbPermissionReceiver(preferences, usbDeviceName, testMessage)
        // RECEIVER_NOT_EXPORTED keeps other apps from sending this receiver broadcasts.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        UnregisterReceiverOnDispose(context, receiver)
    }

    // Clamps at 0, so − at 0,0 cm stays at 0. The value is saved and the text field is reset to
    // the new label, overwriting whatever was typed.
    fun setBackfeed(dots: Int) {
        backfeedDots = dots.coerceAtLeast(0)
        preferences.tsplBackfeedDots = backfeedDots
        measuredCm = cmLabel(backfeedDots)
    }

    // A device that already has permission is saved at once. Otherwise nothing is saved here, and
    // the outcome arrives later as the ACTION_USB_PERMISSION broadcast.
    fun chooseUsb(device: UsbDevice) {
        if (usbManager.hasPermission(device)) {
            preferences.usbDeviceName = device.deviceName
            usbDeviceName.value = device.deviceName
        } else {
            // Mutable: the system adds the device and the grant to the intent it sends back.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // setPackage limits delivery of the broadcast to this app.
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags))
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Réglages imprimante", style = MaterialTheme.typography.headlineSmall)
        // Read on every recomposition, so it follows the choices made below.
        Text("Imprimante : ${printerManager.currentPrinterLabel()}")
        Text("Statut : ${printerManager.currentPrinterStatusLabel()}")

        Text("TYPE D'IMPRIMANTE", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
        // One radio row is shown per PrinterType entry. The preference is written before the local
        // state, so the status lines read on recomposition see the new type.
        PrinterType.entries.forEach { entry ->
            ChoiceRow(typeLabel(entry), type == entry) {
                preferences.printerType = entry
                type = entry
            }
        }

        // Both Bluetooth printer kinds share this section and the same saved address.
        if (type == PrinterType.BLUETOOTH || type == PrinterType.TSPL_BLUETOOTH) {
            Text("APPAREIL BLUETOOTH", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            if (!bluetoothAllowed) {
                Button(onClick = { bluetoothPermission.launch(Manifest.permission.BLUETOOTH_CONNECT) }) {
                    Text("Autoriser Bluetooth")
                }
            } else {
                // Read again only when the permission flag changes or this section re-enters
                // composition, not on every recomposition.
                val devices = remember(bluetoothAllowed) { bondedDevices(context) }
                if (devices.isEmpty()) Text("Aucun appareil Bluetooth appairé.")
                devices.forEach { (address, name) ->
                    ChoiceRow("$name ($address)", bluetoothAddress == address) {
                        preferences.bluetoothDeviceAddress = address
                        preferences.bluetoothDeviceName = name
                        bluetoothAddress = address
                    }
                }
            }
        }

        if (type == PrinterType.USB) {
            Text("APPAREIL USB", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            // The attached USB devices are read on every recomposition, so plugging a device in
            // shows up on the next redraw.
            val devices = usbManager.deviceList.values.toList()
            if (devices.isEmpty()) Text("Aucun appareil USB branché.")
            devices.forEach { device ->
                ChoiceRow(device.productName ?: device.deviceName, usbDeviceName.value == device.deviceName) {
                    chooseUsb(device)
                }
            }
        }

        if (type == PrinterType.TSPL_BLUETOOTH) {
            Text("RECUL DU PAPIER (TSPL)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { setBackfeed(backfeedDots - BACKFEED_STEP_DOTS) }) { Text("\u2212") }
                // The label shows backfeedDots itself, not the typed text in measuredCm.
                Text("${cmLabel(backfeedDots)} cm")
                OutlinedButton(onClick = { setBackfeed(backfeedDots + BACKFEED_STEP_DOTS) }) { Text("+") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = measuredCm,
                    onValueChange = { measuredCm = it },
                    label = { Text("Blanc mesuré (cm)") },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                // For example, "1,5" becomes "1.5", then 1.5 × 80 = 120 dots, and "0,26" becomes
                // 20.8, which rounds to 21 dots. Text that does not parse is ignored, and negative
                // values are clamped to 0 by setBackfeed.
                Button(onClick = {
                    measuredCm.replace(',', '.').toDoubleOrNull()?.let { setBackfeed((it * DOTS_PER_CM).roundToInt()) }
                }) { Text("Appliquer") }
            }
        }

        // testMessage is written both by the test button and by the USB receiver.
        if (testMessage.value.isNotEmpty()) Text(testMessage.value)

        // Clearing the message and setting isPrinting before launching disables the button and
        // hides the previous result while the print runs.
        Button(
            onClick = {
                isPrinting = true
                testMessage.value = ""
                scope.launch {
                    // The printer is resolved at tap time, so the test uses the settings saved on
                    // this screen.
                    val result = printerManager.currentPrinter().printText("zBilling.net POS — Test d'impression\n")
                    // The when is an expression with no else branch, so these two branches cover
                    // every PrinterResult.
                    testMessage.value = when (result) {
                        is PrinterResult.Success -> "Impression envoyée avec succès."
                        is PrinterResult.Failure -> "Échec : ${result.message}"
                    }
                    isPrinting = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isPrinting,
        ) {
            Text("Tester l'imprimante")
        }

        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Retour")
        }
    }
}

/**
 * The whole row and its radio button both call onSelect, so tapping the label or the button makes
 * the same choice.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}
