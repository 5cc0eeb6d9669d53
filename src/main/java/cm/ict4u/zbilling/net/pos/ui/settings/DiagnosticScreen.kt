/*
 * Renders a scrolling diagnostic view that lists fixed app details, device build properties, the
 * configured server address, and the printer label and status read from the given PrinterManager.
 * A test button launches a coroutine in the composition's scope. It fetches the current printer,
 * prints one line and writes a success or failure text into local state, which recomposes the
 * screen to show it. Two local state values drive this: the result message, and a printing flag
 * that disables the test button while a print is in flight. Navigation is left to the caller
 * through the two callbacks.
 */
package cm.ict4u.zbilling.net.pos.ui.settings

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Diagnostic screen.
 *
 * Shows:
 * - App info (version, build)
 * - Terminal info (manufacturer, model, Android version)
 * - Printer status
 * - "Tester l'imprimante" button that prints and shows the result
 * - "Configurer l'imprimante" shortcut
 * - "Fermer" button that calls [onBack]
 */
@Composable
fun DiagnosticScreen(
    printerManager: PrinterManager,
    serverBaseUrl: String,
    onBack: () -> Unit,
    onOpenPrinterSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope is tied to this composable's lifetime, so leaving the screen cancels an unfinished
    // test print and its state writes never run.
    val coroutineScope: CoroutineScope = rememberCoroutineScope()
    // Null means there is no result to show; it is cleared at each new test so an old outcome is
    // not shown while a new print runs.
    var printResultMessage by remember { mutableStateOf<String?>(null) }
    // Prevents overlapping test prints: it is true from the click until the result is stored, and
    // it feeds the button's enabled flag.
    var isPrinting by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Diagnostic", style = MaterialTheme.typography.headlineSmall)

        // App info
        Text(
            text = "À PROPOS",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
        Text("Application : zBilling.net POS")
        Text("Version : 1.4.19 (build 29)")
        Text("Éditeur : Société Exemple")

        // Terminal info
        Text(
            text = "TERMINAL",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
        )
        // These values are read from android.os.Build at each recomposition and describe the
        // device, not the app.
        Text("Fabricant : ${Build.MANUFACTURER}")
        Text("Modèle : ${Build.MODEL}")
        Text("Android : ${Build.VERSION.RELEASE}")
        Text("Serveur : $serverBaseUrl")

        // Printer status
        Text("Imprimante : ${printerManager.currentPrinterLabel()}")
        // Label and status are read during composition, not observed, so they refresh only when
        // something else recomposes this screen.
        Text("Statut imprimante : ${printerManager.currentPrinterStatusLabel()}")

        // Print result
        if (printResultMessage != null) {
            // The double-bang is needed because a delegated state property cannot be smart-cast
            // after the null check.
            Text(text = printResultMessage!!, modifier = Modifier.padding(top = 16.dp))
        }

        // Test print button
        Button(
            onClick = {
                isPrinting = true
                printResultMessage = null
                coroutineScope.launch {
                    // The printer is looked up at click time, so a printer chosen in printer
                    // settings is used without rebuilding this screen.
                    val printer = printerManager.currentPrinter()
                    val result = printer.printText("zBilling.net POS — Test d'impression\n")
                    // A when used as an expression must cover every case, so each PrinterResult
                    // maps to a French message, and failures append the printer's own message.
                    printResultMessage = when (result) {
                        is PrinterResult.Success -> "Impression envoyée avec succès."
                        is PrinterResult.Failure -> "Échec : ${result.message}"
                    }
                    // The button is re-enabled only after the message has been set.
                    isPrinting = false
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp),
            enabled = !isPrinting,
        ) {
            Text("Tester l'imprimante")
        }

        // Hands off to the caller, since this screen keeps no printer configuration of its own.
        OutlinedButton(
            onClick = onOpenPrinterSettings,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Text("Configurer l'imprimante")
        }

        OutlinedButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
        ) {
            Text("Fermer")
        }
    }
}
