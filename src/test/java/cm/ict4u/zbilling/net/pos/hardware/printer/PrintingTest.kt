/*
 * Drives PrinterManager end to end under Robolectric. Each test stores a printer type and device
 * in PrinterPreferences, then prints one formatted sale receipt through
 * currentPrinter().printText. USB output is captured by the CapturingUsbConnection shadow.
 * Bluetooth output is captured by replacing the shadow socket's output stream, and integrated
 * Elite output by the ElitePrintService stub. The captured bytes or text are compared with what
 * EscPosEncoder or TsplEncoder produce for the same receipt text.
 */
package cm.ict4u.zbilling.net.pos.hardware.printer

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import cm.ict4u.zbilling.net.pos.stubs.ElitePrintService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID

/** Keeps what bulkTransfer sends: the stock shadow's pipe blocks past 1 KB with nobody reading. */
@Implements(UsbDeviceConnection::class)
class CapturingUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * Records at most `accepted` bytes of each transfer and reports that count, so a device that
     * takes less than the whole buffer can be imitated.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // For example, with accepted = 64 a receipt longer than 64 bytes transfers only 64 bytes,
        // and the USB printer is expected to report that as a failure.
        val taken = minOf(length, accepted)
        sent.write(buffer, 0, taken)
        return taken
    }

    /**
     * Kept in the companion because Robolectric creates the shadow instance itself. The buffer
     * persists across tests in this class, so escPosOverUsb compares it before its
     * partial-transfer print adds more bytes.
     */
    companion object {
        val sent = ByteArrayOutputStream()
        /** Bytes the device takes in one transfer. */
        var accepted = Int.MAX_VALUE
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingUsbConnection::class])
class PrintingTest {
    /**
     * The preferences and the manager are built over the same application context; print() writes
     * the type through prefs before asking the manager for its printer.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PrinterPreferences(app)
    private val manager = PrinterManager(app)

    /**
     * The accented names, the long operator name beside a short login, the fractional price and
     * paid = 0 give the formatter folding, column and rounding cases to handle, and make the
     * receipt unpaid.
     */
    private val receipt = SaleReceipt(
        companyName = "Boulangerie Étoile", shopName = "Akwa", terminalName = "VKM TC07P",
        operatorName = "Jean-Baptiste-Emmanuel-Alexandre Nkoulou", operatorLogin = "jbn",
        reference = "FAC-0042", dateLabel = "01/06/2025 10:15",
        lines = listOf(ReceiptLine("Pain complet", 2.5, 500.0, 1250.0), ReceiptLine("Café moulu", 1.0, 1249.5, 1249.5)),
        taxTotal = 0.0, total = 2499.5, paid = 0.0, payments = emptyList(), dueDateLabel = "30/06/2025",
    )
    /**
     * Formatted once; every transport test compares its capture with an encoding of this same
     * text.
     */
    private val text = ReceiptFormatter.saleReceipt(receipt)

    /**
     * runBlocking makes the suspend print synchronous, so each test asserts directly on the
     * PrinterResult.
     */
    private fun print(type: PrinterType): PrinterResult {
        prefs.printerType = type
        return runBlocking { manager.currentPrinter().printText(text) }
    }

    @Test
    fun receiptTextAndEncoders() {
        val lines = text.lines()
        // Accents are folded to plain letters: "Étoile" prints as "Etoile".
        assertEquals("Boulangerie Etoile", lines[0].trim())
        // Nothing is paid of 2 499.5, so the receipt is marked unpaid, the balance rounds to 2 500
        // with a space as thousands separator, and the due date is shown.
        assertTrue("*** IMPAYEE ***" in text && "Reste a payer : 2 500" in text && "A payer avant le 30/06/2025" in text)
        // Label and value fill 32 columns: 9 + 20 spaces + 3 = 32. The login is shown, not the
        // full operator name.
        assertTrue("Operateur" + " ".repeat(20) + "jbn" in lines)
        // Quantity × price lines are right-aligned to 32 columns, with a decimal comma and grouped
        // thousands.
        assertTrue("2,5 x 500 = 1 250".padStart(32) in lines)
        // Again 13 + 9 spaces + 10 = 32 columns, with the 2 499.5 total rounded to 2 500.
        assertTrue("Montant total" + " ".repeat(9) + "2 500 FCFA" in lines)
        // Paying 1 000 of 2 499.5 drops the unpaid mark and leaves 1 499.5, printed as 1 500.
        val partlyPaid = ReceiptFormatter.saleReceipt(receipt.copy(paid = 1000.0))
        assertFalse("IMPAYEE" in partlyPaid)
        assertTrue("Reste a payer : 1 500" in partlyPaid)

        // The encoder puts fixed bytes before and after the text and sends é as its single
        // ISO-8859-1 byte.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0xE9.toByte(), 0x1D, 0x56, 0x01), EscPosEncoder.encode("é"))
        // The TSPL output is a text header around a raw bitmap 48 bytes wide (384 dots). The
        // second argument is the backfeed in dots.
        val label = TsplEncoder.encode(text, 640)
        val head = String(label, Charsets.ISO_8859_1)
        // The bitmap height is read back from the header, because it depends on how many lines the
        // receipt renders to.
        val (height) = Regex("BITMAP 0,0,48,(\\d+),0,").find(head)!!.destructured
        val dataStart = head.indexOf("BITMAP 0,0,48,$height,0,") + "BITMAP 0,0,48,$height,0,".length
        // The label length in mm is the dot height divided by 8 and rounded up; for example, 300
        // dots gives (300 + 7) / 8 = 38 mm.
        assertTrue(head.startsWith("SIZE 58 mm,${(height.toInt() + 7) / 8} mm\r\n"))
        // Exactly 48 × height data bytes follow the header, then the print command and the 640-dot
        // backfeed.
        assertEquals("\r\nPRINT 1,1\r\nBACKFEED 640\r\n", head.substring(dataStart + 48 * height.toInt()))
        // A backfeed of 0 leaves out the BACKFEED command entirely.
        assertFalse("BACKFEED" in String(TsplEncoder.encode("x", 0), Charsets.ISO_8859_1))
    }

    @Test
    fun escPosOverUsb() {
        // A minimal printer-class device with a single bulk OUT endpoint, which gives the USB
        // printer an endpoint to write to.
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val intf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, "cfg", 0, 50).apply { setInterfaces(arrayOf(intf)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0483, 0x5743, 0, 0, 0, "Maker", "Ticket 58", "1.0",
            arrayOf(config), "SN1", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "SN1" })
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        // The USB printer is chosen by its device path.
        prefs.usbDeviceName = device.deviceName
        // The device is attached without permission granted, so the print must fail with the
        // permission message.
        assertEquals(PrinterResult.Failure("Permission USB non accordée — ouvrez Réglages imprimante."), print(PrinterType.USB))

        // With permission granted, the same print succeeds, and the captured bytes equal the
        // ESC/POS encoding of the receipt.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        assertEquals(PrinterResult.Success, print(PrinterType.USB))
        assertArrayEquals(EscPosEncoder.encode(text), CapturingUsbConnection.sent.toByteArray())
        // A transfer that takes only part of the receipt is a failed print.
        CapturingUsbConnection.accepted = 64
        assertEquals(PrinterResult.Failure("Échec de l'envoi USB."), print(PrinterType.USB))
        // Restores the shared limit so later transfers are accepted in full.
        CapturingUsbConnection.accepted = Int.MAX_VALUE
    }

    /** The shadow hands out one socket; its output is swapped for a capture. */
    private fun bluetoothCapture(): ByteArrayOutputStream {
        // Grants the Bluetooth permission and stores the address the printer reads from the
        // preferences.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        prefs.bluetoothDeviceAddress = "00:11:22:33:44:55"
        // Asks for the socket with the same address and service UUID the print will use, so the
        // capture sits on the socket the printer writes to.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val sent = ByteArrayOutputStream()
        // Both write overloads go straight into the buffer, so nothing has to read the pipe for
        // writes to complete.
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) = sent.write(b, off, len)
            override fun write(b: Int) = sent.write(b)
        })
        return sent
    }

    @Test
    fun escPosOverBluetooth() {
        val sent = bluetoothCapture()
        assertEquals(PrinterResult.Success, print(PrinterType.BLUETOOTH))
        assertArrayEquals(EscPosEncoder.encode(text), sent.toByteArray())
    }

    @Test
    fun tsplOverBluetooth() {
        val sent = bluetoothCapture()
        // The backfeed stored in the preferences must reach the encoder: the bytes have to match a
        // 320-dot encoding.
        prefs.tsplBackfeedDots = 320
        assertEquals(PrinterResult.Success, print(PrinterType.TSPL_BLUETOOTH))
        assertArrayEquals(TsplEncoder.encode(text, 320), sent.toByteArray())
    }

    @Test
    fun eliteThroughItsService() {
        // Installs the stub service. start() connects to it, and the main looper must be idled
        // before the printer reports itself available.
        val service = ElitePrintService.install(app)
        manager.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.currentPrinter().isAvailable)
        assertEquals(PrinterResult.Success, print(PrinterType.ELITE))
        // The print is handed over on the main looper, so it is idled again before checking that
        // the stub received exactly the receipt text.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(text), service.printed)

        // After stop(), the Elite printer keeps its label but reports not connected and refuses to
        // print.
        manager.stop()
        assertEquals("Elite HPOS (intégrée)", manager.currentPrinterLabel())
        assertEquals("non connectée", manager.currentPrinterStatusLabel())
        assertEquals(PrinterResult.Failure("Imprimante Elite non connectée."), print(PrinterType.ELITE))
    }

    @Test
    fun noDeviceChosenFailsWithItsMessage() {
        // With no USB device or Bluetooth address stored, each type fails with its own message.
        assertEquals(PrinterResult.Failure("Aucune imprimante USB configurée ou débranchée."), print(PrinterType.USB))
        assertEquals(PrinterResult.Failure("Aucune imprimante Bluetooth configurée."), print(PrinterType.BLUETOOTH))
        // The status label follows the last selected type, Bluetooth, which has no device stored.
        assertEquals("aucun appareil choisi", manager.currentPrinterStatusLabel())
        // No Elite service is installed in this test, so even after start() the Elite printer
        // stays unconnected.
        manager.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PrinterResult.Failure("Imprimante Elite non connectée."), print(PrinterType.ELITE))
    }
}
