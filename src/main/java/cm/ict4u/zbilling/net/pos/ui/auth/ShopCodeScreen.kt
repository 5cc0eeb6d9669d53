/*
 * Activates the terminal against a server and a shop. In Scan mode the camera view passes each
 * decoded QR text to onScanned, which parses it into an ActivationPayload; Manual mode collects
 * the same two values from text fields. Both paths, and a tap on a shop already known to this
 * terminal, end in lookUp, which calls findShop in the screen's coroutine scope and hands the Shop
 * to onShopFound. The loading and error states are shared by all three paths, and each path
 * refuses to start while a lookup runs. Known shops are read from the repository and removed
 * through a confirmation dialog.
 */
package cm.ict4u.zbilling.net.pos.ui.auth

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.AuthRepository
import cm.ict4u.zbilling.net.pos.data.repository.isNetworkFailure
import cm.ict4u.zbilling.net.pos.domain.model.ActivationPayload
import cm.ict4u.zbilling.net.pos.domain.model.KnownShop
import cm.ict4u.zbilling.net.pos.domain.model.Shop
import cm.ict4u.zbilling.net.pos.ui.components.BarcodeScannerView
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale

import kotlinx.coroutines.launch

/**
 * Activation du terminal : URL du serveur et code boutique, lus sur le QR code d'activation
 * (`{"base_url", "shop"}`) ou saisis à la main, validés par [AuthRepository.findShop]. Les boutiques
 * déjà connues de ce terminal peuvent être reprises ou retirées.
 */
@Composable
fun ShopCodeScreen(
    authRepository: AuthRepository,
    onShopFound: (Shop) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Scan is the start mode even without camera permission; that case shows the permission button
    // in place of the preview.
    var mode by remember { mutableStateOf(ShopCodeMode.Scan) }
    var baseUrl by remember { mutableStateOf("") }
    var shopCode by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Read once when the screen first composes; it is refreshed only after a shop is removed
    // through the dialog below.
    var knownShops by remember { mutableStateOf(authRepository.knownShops()) }
    var shopToForget by remember { mutableStateOf<KnownShop?>(null) }
    // The initial value comes from the current grant, so a terminal that already allowed the
    // camera goes straight to the preview; later changes arrive only through the launcher
    // callback.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // A refusal keeps Scan mode and shows the manual-entry hint; a grant swaps the permission
    // button for the preview on the next composition.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        if (!granted) error = "Accès à la caméra refusé : saisissez le code manuellement."
    }

    // fallback is passed only for a known shop; it lets that shop open from its stored details
    // when the server cannot be reached.
    fun lookUp(url: String, code: String, fallback: Shop? = null) {
        // Blank values stop here with a message, before loading is set or any request goes out.
        if (url.isBlank() || code.isBlank()) {
            error = "Renseignez l'URL du serveur et le code boutique."
            return
        }
        loading = true
        error = null
        scope.launch {
            // Only the code is trimmed here; a typed URL is already trimmed as it is entered,
            // while a URL from a scanned payload goes as parse returned it.
            when (val result = authRepository.findShop(url, code.trim())) {
                is ApiResult.Success -> onShopFound(result.data)
                // Une boutique déjà connue reste utilisable hors ligne (profils et PIN mémorisés).
                is ApiResult.Error ->
                    if (fallback != null && result.isNetworkFailure) onShopFound(fallback) else { error = result.message }
            }
            // Cleared after onShopFound has already been called, so the caller receives the shop
            // while this screen still shows the spinner.
            loading = false
        }
    }

    fun onScanned(text: String) {
        // Scans that arrive during a lookup are dropped. The scanner view reports a text only when
        // it differs from the previous one, so the same QR code held in place is not reported
        // again after the lookup ends; another code must be read first.
        if (loading) return
        val payload = ActivationPayload.parse(text)
        if (payload == null) {
            error = "QR code non reconnu : scannez le QR code d'activation de la boutique."
        } else {
            // No fallback for scanned codes: a network failure here ends in the error message.
            lookUp(payload.baseUrl, payload.shop)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Text("Activer ce terminal", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            if (mode == ShopCodeMode.Scan) "Scannez le QR code d'activation de la boutique."
            else "Saisissez l'adresse du serveur et le code de la boutique.",
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )

        // Shared by every full-width button in both modes so they line up at the same height and
        // spacing.
        val buttonModifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(52.dp)
        val darkButton = ButtonDefaults.buttonColors(containerColor = ZbGreenDark)
        when (mode) {
            ShopCodeMode.Scan -> {
                // Without the grant no preview is composed, so the camera is not opened before
                // permission is given.
                if (cameraGranted) {
                    BarcodeScannerView(::onScanned, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(14.dp)))
                    // Switching mode clears the error so a scan failure does not linger over the
                    // manual form; values already typed are kept.
                    Button(onClick = { mode = ShopCodeMode.Manual; error = null }, modifier = buttonModifier, colors = darkButton) {
                        Text("Saisir le code manuellement", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                } else {
                    OutlinedButton(
                        onClick = { cameraPermission.launch(Manifest.permission.CAMERA) },
                        modifier = buttonModifier,
                    ) { Text("Activer la caméra", fontWeight = FontWeight.Bold) }
                    Button(onClick = { mode = ShopCodeMode.Manual; error = null }, modifier = buttonModifier, colors = darkButton) {
                        Text("Saisir le code manuellement", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
            ShopCodeMode.Manual -> {
                // Trimmed on every change, so spaces cannot be typed into the URL at all.
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = { baseUrl = it.trim() },
                    label = { Text("URL du serveur") },
                    placeholder = { Text("https://pos.shop.example") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = shopCode,
                    onValueChange = { shopCode = it },
                    label = { Text("Code boutique") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                // Disabled while any lookup runs, including one started from the known-shop list.
                Button(
                    onClick = { lookUp(baseUrl, shopCode) },
                    enabled = !loading,
                    modifier = buttonModifier,
                    colors = darkButton,
                ) {
                    if (loading) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Text("Valider", fontWeight = FontWeight.Bold)
                }
                Button(onClick = { mode = ShopCodeMode.Scan; error = null }, modifier = buttonModifier, colors = darkButton) {
                    Text("Scanner à la place", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }

        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp)) }
        // In Manual mode the spinner sits inside the validate button, so this one shows only while
        // scanning.
        if (loading && mode == ShopCodeMode.Scan) CircularProgressIndicator(Modifier.padding(top = 12.dp))

        // The whole section, heading included, is hidden when no shop is known.
        if (knownShops.isNotEmpty()) {
            Text(
                "BOUTIQUES DE CE TERMINAL",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
            )
            knownShops.forEach { known ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ZbGreenPale)
                        .clickable(enabled = !loading) {
                            // The known shop's uuid is sent as the shop code; the fallback Shop
                            // built from the stored name and project lets the shop open offline
                            // when findShop fails for a network reason.
                            lookUp(known.baseUrl, known.uuid, Shop(known.uuid, known.name, projectName = known.projectName))
                        }
                        .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(known.name, fontWeight = FontWeight.Bold)
                        // The project name is shown when known, otherwise the server URL.
                        Text(
                            known.projectName ?: known.baseUrl,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                    // Only marks the shop for the dialog; nothing is removed until the dialog is
                    // confirmed.
                    TextButton(onClick = { shopToForget = known }) {
                        Text("✕", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    // Shown while shopToForget is set; confirming removes the shop through the repository and
    // rereads the list, while dismissing or cancelling removes nothing.
    shopToForget?.let { known ->
        AlertDialog(
            onDismissRequest = { shopToForget = null },
            title = { Text("Retirer cette boutique ?") },
            text = { Text(known.name) },
            confirmButton = {
                TextButton(onClick = {
                    authRepository.forgetKnownShop(known.uuid)
                    knownShops = authRepository.knownShops()
                    shopToForget = null
                }) { Text("Retirer") }
            },
            dismissButton = { TextButton(onClick = { shopToForget = null }) { Text("Annuler") } },
        )
    }
}
