/*
 * Checks that picking a printer type on the settings screen changes the PrinterManager passed in,
 * not only the screen's label. After ESC/POS USB is chosen, the manager hands back a
 * GenericEscPosPrinter, and the test print ends in the USB driver's no-device failure message.
 */
package cm.ict4u.zbilling.net.pos.ui.settings

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.drivers.escpos.GenericEscPosPrinter
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun chosenTypeIsWhatPrinterManagerUsesNext() {
        val manager = PrinterManager(compose.activity)
        compose.setContent { PrinterSettingsScreen(manager, {}) }
        compose.onNodeWithText("ESC/POS USB").performClick()
        compose.onNodeWithText("Imprimante : ESC/POS USB").assertExists()

        assertTrue(manager.currentPrinter() is GenericEscPosPrinter)
        // The test print goes through the USB driver, which has no device yet.
        compose.onNodeWithText("Tester l'imprimante").performScrollTo().performClick()
        // The failure text appears only after the test print has run, so it is polled for up to 30
        // s rather than asserted at once.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("Échec : Aucune imprimante USB configurée ou débranchée.").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
