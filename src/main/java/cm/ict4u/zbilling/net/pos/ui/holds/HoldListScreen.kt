/*
 * Shows a shop's held sales as cards and runs four per-card actions: resume, on-screen pro forma
 * preview, pro forma printing, and deletion after a confirmation dialog. All screen state lives in
 * remembered Compose variables inside HoldListScreen. The private helpers reloadHolds and
 * printProForma get a coroutine scope and callbacks, so they can write back into that state
 * without owning it. Data goes from SalesRepository.listHolds into the list. A card action fetches
 * the hold's detail with holdDetail. The detail is then handed to onResumed, turned into a
 * ProFormaReceipt for the preview, or formatted by ReceiptFormatter and sent to PrinterManager's
 * current printer.
 */
package cm.ict4u.zbilling.net.pos.ui.holds

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.HeldSale
import cm.ict4u.zbilling.net.pos.domain.model.HeldSaleDetail
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.ProFormaReceipt
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import cm.ict4u.zbilling.net.pos.ui.pos.PosIcons
import cm.ict4u.zbilling.net.pos.ui.pos.ProFormaPreview
import cm.ict4u.zbilling.net.pos.ui.pos.heldProForma
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * « Factures en attente » : liste des ventes mises en attente d'un shop, avec trois actions
 * par carte :
 *  - Reprendre → charge le détail de l'attente et le transmet à [onResumed] ;
 *  - Montrer → aperçu pro forma à l'écran (données de cette attente) ;
 *  - Pro forma → impression du pro forma sur l'imprimante courante.
 *
 * Les chargements affichent un loader global MASQUANT la liste ; les actions par carte
 * (reprendre, montrer, pro forma, supprimer) ont leur loader localisé.
 */
@Composable
fun HoldListScreen(
    shopUuid: String,
    companyName: String,
    shopName: String,
    operatorName: String?,
    salesRepository: SalesRepository,
    printerManager: PrinterManager,
    onResumed: (HeldSaleDetail) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the composition, so coroutines launched by open, delete, reloadHolds
    // and printProForma through it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var holds by remember { mutableStateOf<List<HeldSale>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the "Aucune facture en
    // attente." text before the first load has answered.
    var isLoading by remember { mutableStateOf(true) }
    // One message slot serves both errors and successes. Every writer sets messageIsError together
    // with it, because that flag alone picks the red or green colour.
    var message by remember { mutableStateOf<String?>(null) }
    var messageIsError by remember { mutableStateOf(false) }

    // UUID de l'attente dont une action (reprise, aperçu, impression, suppression) est en
    // cours : `busyUuid` verrouille toutes les actions tant qu'une seule est en vol.
    var busyUuid by remember { mutableStateOf<String?>(null) }
    // Pro forma affiché à l'aperçu (bascule l'UI en mode aperçu) et garde d'impression.
    var preview by remember { mutableStateOf<ProFormaReceipt?>(null) }
    // Guards printing from both the card button and the preview. printProForma reads it by value
    // and changes it only through its onPrinting callback.
    var isPrinting by remember { mutableStateOf(false) }
    // Dialogue de confirmation de suppression d'une attente (null = fermé).
    var pendingDelete by remember { mutableStateOf<HeldSale?>(null) }

    // Runs on first composition and again whenever shopUuid changes; a change cancels the previous
    // shop's request, launched in the effect's own scope.
    LaunchedEffect(shopUuid) {
        // If this load fails, holds keeps its previous value (empty on first load) and only the
        // message changes.
        reloadHolds(this, salesRepository, shopUuid, { isLoading = it }, { holds = it }, { message = it; messageIsError = true })
    }

    // Re-fetches the detail for every action instead of using the list summary, so resume, preview
    // and print all work from what holdDetail returns. It returns at once while another card
    // action is in flight, and clears the old message only when it goes ahead.
    fun open(uuid: String, action: HoldAction) {
        if (busyUuid != null) return
        message = null
        scope.launch {
            // Marks this card busy so its row shows a spinner and disables its buttons. Until this
            // is reset below, any other open or delete call returns early.
            busyUuid = uuid
            when (val result = salesRepository.holdDetail(shopUuid, uuid)) {
                is ApiResult.Success -> when (action) {
                    HoldAction.Resume -> onResumed(result.data)
                    // A non-null preview makes ProFormaPreview draw over the list at the end of
                    // the Box.
                    HoldAction.Show -> preview = heldProForma(companyName, shopName, operatorName, result.data)
                    // printProForma launches its own coroutine and returns at once. busyUuid is
                    // therefore released below while printing may still be running; from then on
                    // only isPrinting blocks another print.
                    HoldAction.Print -> printProForma(
                        scope, printerManager, heldProForma(companyName, shopName, operatorName, result.data),
                        isPrinting = isPrinting,
                        onPrinting = { isPrinting = it },
                        onMessage = { msg, err -> message = msg; messageIsError = err },
                    )
                }
                is ApiResult.Error -> {
                    message = result.message
                    messageIsError = true
                    // A 404 or 409 on the detail triggers a reload so the list reflects the
                    // server. The detail error stays visible unless the reload also fails and
                    // overwrites it with its own message.
                    if (result.httpCode == 404 || result.httpCode == 409) {
                        reloadHolds(scope, salesRepository, shopUuid, { isLoading = it }, { holds = it }, { message = it; messageIsError = true })
                    }
                }
            }
            // Reached after both the success and the error branch. A reload started above runs in
            // its own coroutine, so the card is released while the list may still be loading.
            busyUuid = null
        }
    }

    // Called only from the dialog's confirm button in this screen. Unlike open, it leaves the
    // current message in place. A successful cancel shows no message; it just reloads, and the
    // loading spinner hides the list meanwhile.
    fun delete(uuid: String) {
        if (busyUuid != null) return
        scope.launch {
            busyUuid = uuid
            when (val result = salesRepository.cancelHold(shopUuid, uuid)) {
                is ApiResult.Success -> {
                    reloadHolds(scope, salesRepository, shopUuid, { isLoading = it }, { holds = it }, { message = it; messageIsError = true })
                }
                is ApiResult.Error -> {
                    message = result.message
                    messageIsError = true
                }
            }
            busyUuid = null
        }
    }

    // The Box lets the delete dialog and the preview overlay draw on top of the list column.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(horizontal = 16.dp, vertical = 16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Text("←", style = MaterialTheme.typography.headlineMedium) }
                Text(
                    "Factures en attente",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                )
                // Compteur d'attentes.
                if (holds.isNotEmpty()) {
                    // Badge with the number of holds, drawn only when the list is non-empty.
                    Surface(shape = CircleShape, color = ZbAccentLight) {
                        Text(
                            holds.size.toString(),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = ZbAccent,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                        )
                    }
                }
            }

            message?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                    color = if (messageIsError) MaterialTheme.colorScheme.error else ZbGreenDark,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }

            // Loading wins over the other states, so any reload, including one after a delete or a
            // 404/409, hides the list even when holds are present.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.padding(top = 40.dp))
            } else if (holds.isEmpty()) {
                Text(
                    "Aucune facture en attente.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.outline,
                    modifier = Modifier.padding(top = 40.dp),
                )
            } else {
                LazyColumn(modifier = Modifier.padding(top = 8.dp)) {
                    // The row content gets the current list, the busy UUID, open for the three
                    // card actions, and a callback that stores the chosen hold in pendingDelete to
                    // open the confirmation dialog.
                    val itemContent = HoldItemContent(holds, busyUuid, ::open) { pendingDelete = it }
                    // Rows are keyed by UUID so they keep their identity when a reload removes or
                    // reorders holds. LazyColumn rejects duplicate keys, so each UUID must appear
                    // only once in the list.
                    items(holds.size, key = { holds[it].uuid }, contentType = HoldItemContentType(NoHoldItemKey, holds)) {
                        itemContent(this, it)
                    }
                }
            }
        }

        // The fallback here is "Sans libellé", while HoldRow falls back to the first 8 characters
        // of the UUID.
        pendingDelete?.let { sale ->
            val label = sale.label ?: sale.reference ?: "Sans libellé"
            // Confirm copies the UUID, closes the dialog, and then calls delete. If another action
            // is still busy, delete returns early and the dialog is already gone.
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                title = { Text("Supprimer cette attente") },
                text = { Text("« $label » · ${formatAmount(sale.total)} FCFA. Elle sera supprimée définitivement, avec tous ses articles.") },
                confirmButton = {
                    TextButton(onClick = {
                        val uuid = sale.uuid
                        pendingDelete = null
                        delete(uuid)
                    }) { Text("Supprimer", color = ZbDangerDark, fontWeight = FontWeight.Bold) }
                },
                dismissButton = {
                    TextButton(onClick = { pendingDelete = null }) { Text("Annuler") }
                },
            )
        }

        // The preview prints the receipt it already holds, with no new fetch. It stays open after
        // printing until onClose sets preview back to null.
        preview?.let { receipt ->
            ProFormaPreview(
                receipt = receipt,
                isPrinting = isPrinting,
                onPrint = {
                    printProForma(
                        scope, printerManager, receipt,
                        isPrinting = isPrinting,
                        onPrinting = { isPrinting = it },
                        onMessage = { msg, err -> message = msg; messageIsError = err },
                    )
                },
                onClose = { preview = null },
            )
        }
    }
}

/** Recharge la liste des attentes, avec loader et message d'erreur dans les rappels fournis. */
private fun reloadHolds(
    scope: CoroutineScope,
    repository: SalesRepository,
    shopUuid: String,
    onLoading: (Boolean) -> Unit,
    onHolds: (List<HeldSale>) -> Unit,
    onError: (String?) -> Unit,
) {
    // Launches and returns at once, so callers never wait for the list. onLoading(false) runs
    // after either branch, and on error onHolds is not called.
    scope.launch {
        onLoading(true)
        when (val result = repository.listHolds(shopUuid)) {
            is ApiResult.Success -> onHolds(result.data)
            is ApiResult.Error -> onError(result.message)
        }
        onLoading(false)
    }
}

/** Envoie le pro forma à l'imprimante active ; ignoré si une impression est déjà en cours. */
private fun printProForma(
    scope: CoroutineScope,
    printerManager: PrinterManager,
    receipt: ProFormaReceipt,
    isPrinting: Boolean,
    onPrinting: (Boolean) -> Unit,
    onMessage: (String?, Boolean) -> Unit,
) {
    // The check uses the value passed in. onPrinting(true) runs before the launch, so after
    // recomposition a second tap passes true and is ignored.
    if (isPrinting) return
    onPrinting(true)
    scope.launch {
        // The printer is looked up when printing starts, so the printer that is current at that
        // moment is used.
        val printer = printerManager.currentPrinter()
        val text = ReceiptFormatter.proForma(receipt)
        when (val result = printer.printText(text)) {
            is PrinterResult.Success -> onMessage("Pro forma envoyé à l'imprimante.", false)
            is PrinterResult.Failure -> onMessage("Échec d'impression : ${result.message}", true)
        }
        // Resets the guard after the success or failure message has been posted.
        onPrinting(false)
    }
}

/**
 * Renders one hold card with no state of its own. Every action goes out through its callbacks.
 * busy disables all four buttons and replaces the total with a spinner.
 */
@Composable
internal fun HoldRow(
    hold: HeldSale,
    busy: Boolean,
    onResume: () -> Unit,
    onShow: () -> Unit,
    onPrint: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(ZbAccentLight, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = PosIcons.pause,
                    contentDescription = null,
                    tint = ZbAccent,
                    modifier = Modifier.size(16.dp),
                )
            }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
                // Libellé prioritaire, sinon référence, sinon début d'UUID.
                val label = hold.label ?: hold.reference ?: hold.uuid.take(8)
                Text(
                    label,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The reference appears here only when the label took the title, so it is never
                // shown twice. An itemCount of 1 gives "1 ligne", 3 gives "3 lignes", and an empty
                // relative time is dropped. For example: "REF · 3 lignes · il y a 5 min".
                val meta = listOfNotNull(
                    hold.reference.takeIf { hold.label != null },
                    "${hold.itemCount} ligne${if (hold.itemCount > 1) "s" else ""}",
                    relativeTime(hold.date).takeIf { it.isNotEmpty() },
                ).joinToString(" · ")
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The offline note shows only for a local hold without a sync error. When there is
                // a sync error, it is shown instead under the row.
                if (hold.local && hold.syncError == null) {
                    Text(
                        "Sur ce terminal · envoyée au serveur au retour du réseau",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                        color = ZbAccentDark,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text(
                    "${formatAmount(hold.total)} FCFA",
                    fontFamily = SpaceMono,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        }
        hold.syncError?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = ZbDangerDark,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Boutons compacts : cible de toucher minimale réduite.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            // The weights 1.2, 1 and 1.1 share the width left after the fixed 38 dp delete button
            // and the 6 dp gaps, giving "Reprendre" the widest slot.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            ) {
                HoldButton("Reprendre", null, filled = true, enabled = !busy, onClick = onResume, modifier = Modifier.weight(1.2f))
                HoldButton("Montrer", PosIcons.eye, filled = false, enabled = !busy, onClick = onShow, modifier = Modifier.weight(1f))
                HoldButton("Pro forma", PosIcons.print, filled = false, enabled = !busy, onClick = onPrint, modifier = Modifier.weight(1.1f))
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, ZbDangerDark.copy(alpha = 0.3f)),
                    onClick = onDelete,
                    enabled = !busy,
                    modifier = Modifier.size(38.dp),
                ) {
                    Icon(
                        imageVector = PosIcons.trash,
                        contentDescription = "Supprimer",
                        tint = ZbDangerDark,
                        modifier = Modifier.padding(10.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun HoldButton(
    label: String,
    icon: ImageVector?,
    filled: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One content colour serves both icon and text: white on green when filled, green on white
    // with a border otherwise.
    val content = if (filled) Color.White else ZbGreenDark
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = if (filled) ZbGreenDark else Color.White,
        border = if (filled) null else BorderStroke(1.5.dp, ZbBorder),
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.height(38.dp),
    ) {
        // The icon is optional. "Reprendre" passes null, so only its label is drawn.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            if (icon != null) {
                Icon(imageVector = icon, contentDescription = null, tint = content, modifier = Modifier.padding(end = 4.dp).size(13.dp))
            }
            Text(
                label,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.sp,
                color = content,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** Montant entier à l'espace milliers (700000 → « 700 000 »). */
private fun formatAmount(value: Double): String =
    "%,d".format(Math.round(value)).replace(',', ' ')

/** Âge relatif d'un timestamp, tolérant aux offsets `+00:00`. */
private fun relativeTime(dateStr: String?): String {
    // Null or blank input gives an empty string, and HoldRow then leaves the time out of its meta
    // line.
    if (dateStr.isNullOrBlank()) return ""
    // Any parse failure lands in the catch and also yields an empty string rather than an error.
    return try {
        val clean = dateStr.trim()
        // A string of at least 25 characters ending in an offset like "+02:00" is rewritten to end
        // in "+0200" to fit pattern Z. Any other string is cut to its first 19 characters and
        // parsed as device-local time, so fractions and zone suffixes are ignored.
        val date = when {
            // Offset `±HH:MM` en fin de chaîne (ex. `+00:00`) : '+02:00' → '+0200'.
            clean.length >= 25 && clean[clean.length - 3] == ':' ->
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                    .parse(clean.dropLast(3) + clean.takeLast(2))

            else ->
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(clean.take(19))
        } ?: return ""
        // Integer division truncates: 90 minutes gives "il y a 1 h", and 3000 gives "il y a 2 j".
        // A timestamp in the future gives a negative count, which falls under "à l'instant".
        val minutes = (System.currentTimeMillis() - date.time) / 60_000
        when {
            minutes < 1 -> "à l'instant"
            minutes < 60 -> "il y a $minutes min"
            minutes < 1440 -> "il y a ${minutes / 60} h"
            else -> "il y a ${minutes / 1440} j"
        }
    } catch (e: Exception) {
        ""
    }
}
