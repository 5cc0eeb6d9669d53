/*
 * Shows one shop's queue of sales taken without a network: counts, a server-link chip, a send
 * button, and one row per sale with print and retry actions. The screen collects four flows: the
 * repository's sales for shopUuid, NetworkStatus.serverReachable, isSyncing and lastReport. It
 * recomposes from their current values and derives the pending and rejected counts from the sales
 * list each time. A single MutableState<String?> holds the feedback line; the composable,
 * offlineSalesScreenSyncNow and offlineSalesScreenPrint share it, and the two functions write to
 * it from coroutines launched in the screen's remembered scope. Private helpers build the blocker
 * notice from the last SyncReport and format counts, amounts and dates.
 */
package cm.ict4u.zbilling.net.pos.ui.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSale
import cm.ict4u.zbilling.net.pos.domain.model.OfflineSaleStatus
import cm.ict4u.zbilling.net.pos.domain.model.SyncBlocker
import cm.ict4u.zbilling.net.pos.domain.model.SyncReport
import cm.ict4u.zbilling.net.pos.hardware.terminalName
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptLine
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptPayment
import cm.ict4u.zbilling.net.pos.hardware.printer.SaleReceipt
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccentLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * File d'attente des ventes encaissées sans réseau.
 *
 * Cet écran montre ce que le serveur n'a pas encore et laisse partir ce qui peut partir.
 */
@Composable
fun OfflineSalesScreen(
    shopUuid: String,
    companyName: String,
    shopName: String,
    currentUserUuid: String?,
    offlineSalesRepository: OfflineSalesRepository,
    printerManager: PrinterManager,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scope belongs to this composition, so a sync or print launched from it is cancelled when
    // the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // remember keyed on shopUuid keeps one flow across recompositions and asks the repository for
    // a new one only when the shop changes. The list starts empty until the flow first emits, so
    // the empty-state text can appear briefly.
    val sales = remember(shopUuid) { offlineSalesRepository.sales(shopUuid) }.collectAsState(initial = emptyList())
    val server = NetworkStatus.serverReachable.collectAsState()
    val syncing = offlineSalesRepository.isSyncing.collectAsState()
    val report = offlineSalesRepository.lastReport.collectAsState()
    // Kept as a MutableState holder, not only a delegated var, so the same holder can be handed to
    // the sync and print functions that set it from their coroutines.
    val feedbackState = remember { mutableStateOf<String?>(null) }
    val feedback by feedbackState

    val list = sales.value
    // Recounted on every recomposition from the current list; Synced sales fall into neither
    // count.
    val pendingCount = list.count { it.status == OfflineSaleStatus.Pending }
    val rejectedCount = list.count { it.status == OfflineSaleStatus.Rejected }

    // Local wrapper so the send button and the list rows trigger the same call with the same
    // scope, feedback holder and shop.
    fun syncNow() = offlineSalesScreenSyncNow(scope, feedbackState, offlineSalesRepository, shopUuid)

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        // En-tête : retour + état de la liaison avec le serveur.
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("‹", fontSize = 26.sp, fontWeight = FontWeight.Bold) }
            Text(
                "Ventes hors ligne",
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            // The chip follows live reachability only and does not look at the last sync report.
            val online = server.value
            StatusChip(
                label = if (online) "En ligne" else "Hors ligne",
                contentColor = if (online) ZbGreenDark else ZbAccentDark,
                backgroundColor = if (online) ZbGreenLight else ZbAccentLight,
            )
        }

        // With 3 pending and 1 rejected this reads "3 ventes à envoyer · 1 vente à régulariser".
        // When only one count is non-zero, listOfNotNull drops the other part, so no dangling
        // separator is left.
        Text(
            text = when {
                pendingCount == 0 && rejectedCount == 0 -> "Tout est sur le serveur."
                else -> listOfNotNull(
                    if (pendingCount > 0) "${plural(pendingCount, "vente")} à envoyer" else null,
                    if (rejectedCount > 0) "${plural(rejectedCount, "vente")} à régulariser" else null,
                ).joinToString(" · ")
            },
            modifier = Modifier.padding(top = 16.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodyMedium,
        )

        // The notice combines live reachability with the stored report. It yields null when
        // nothing is pending, so an old report shows nothing once the queue is empty.
        report.value.reportMessage(serverReachable = server.value, pending = pendingCount)?.let { notice ->
            Text(
                notice,
                modifier = Modifier.padding(top = 8.dp),
                color = ZbAccentDark,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }

        // Shows whatever the last sync or print wrote; it stays until the next sync clears it or a
        // print replaces it.
        feedback?.let { message ->
            Text(
                message,
                modifier = Modifier.padding(top = 8.dp),
                color = ZbGreenDark,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // The button appears only while something is pending. It is disabled during a repository
        // sync, so a second tap cannot start an overlapping sync from here.
        if (pendingCount > 0) {
            Button(
                onClick = { syncNow() },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(50.dp),
                enabled = !syncing.value,
                colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
            ) {
                // The spinner and the label both read the same isSyncing value, so they switch
                // together.
                if (syncing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp).size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
                Text(if (syncing.value) "Envoi en cours…" else "Envoyer maintenant", fontWeight = FontWeight.Bold)
            }
        }

        // Checked on the whole list, so a queue holding only Synced sales still shows its rows.
        if (list.isEmpty()) {
            Text(
                "Aucune vente n'a été faite hors ligne sur ce terminal.",
                modifier = Modifier.padding(top = 40.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            LazyColumn(modifier = Modifier.padding(top = 12.dp)) {
                // The row content is built once from the list and the shared state, then invoked
                // for each index. Keys come from each sale's id, so Compose tracks a row by its
                // sale rather than its position when the list changes.
                val itemContent = OfflineSalesScreenItemsDefault4(
                    list, currentUserUuid, scope, companyName, shopName, printerManager,
                    offlineSalesRepository, shopUuid, syncing, feedbackState,
                )
                items(
                    list.size,
                    key = OfflineSalesScreenItemsDefault2({ it.id }, list),
                    contentType = OfflineSalesScreenItemsDefault3(OfflineSalesScreenItemsDefault1, list),
                ) { itemContent.invoke(this, it) }
            }
        }
    }
}

/** Envoie la file au serveur et résume le résultat dans [feedback]. */
internal fun offlineSalesScreenSyncNow(
    scope: CoroutineScope,
    feedback: MutableState<String?>,
    offlineSalesRepository: OfflineSalesRepository,
    shopUuid: String,
) {
    // Clearing first removes an older message before the coroutine runs; the else branch below
    // writes null too, so a sync that moves nothing leaves no text.
    feedback.value = null
    scope.launch {
        // Suspends until the repository returns an outcome carrying sent, rejected and remaining
        // counts.
        val outcome = offlineSalesRepository.sync(shopUuid)
        feedback.value = when {
            // sent 2, remaining 0, rejected 0 gives "2 ventes envoyées au serveur.". sent 1,
            // rejected 1, remaining 3 falls to the next branch: "Envoyées : 1 · refusées : 1 ·
            // restantes : 3.". Nothing sent or rejected gives no message, however many remain.
            outcome.sent > 0 && outcome.remaining == 0 && outcome.rejected == 0 ->
                "${plural(outcome.sent, "vente")} envoyée${if (outcome.sent > 1) "s" else ""} au serveur."

            outcome.sent > 0 || outcome.rejected > 0 ->
                "Envoyées : ${outcome.sent} · refusées : ${outcome.rejected} · restantes : ${outcome.remaining}."

            else -> null
        }
    }
}

/** Imprime le reçu d'une vente de la file ; le résultat s'affiche dans [feedback]. */
internal fun offlineSalesScreenPrint(
    scope: CoroutineScope,
    companyName: String,
    shopName: String,
    printerManager: PrinterManager,
    feedback: MutableState<String?>,
    sale: OfflineSale,
) {
    // The receipt is built and printed inside one coroutine, and the printer result then replaces
    // any current feedback text.
    scope.launch {
        // The reference is the server reference once the sale has one, otherwise the local offline
        // number, matching what the row header shows. For the due date, the first ten characters
        // are split on "-". Exactly three parts are reordered day/month/year; any other shape
        // gives null, and no due date is passed.
        val receipt = ReceiptFormatter.saleReceipt(
            SaleReceipt(
                companyName = companyName,
                shopName = shopName,
                terminalName = terminalName(),
                operatorName = sale.cashierName,
                reference = sale.serverReference ?: sale.offlineNumber,
                dateLabel = dateLabel(sale.createdAt, pattern = "dd/MM/yyyy HH:mm"),
                lines = sale.detail.lines.map { ReceiptLine(it.name, it.quantity, it.unitPrice, it.lineTotal) },
                taxTotal = sale.detail.taxTotal,
                total = sale.total,
                paid = sale.paid,
                payments = sale.detail.payments.map { ReceiptPayment(it.mode, it.amount) },
                customerName = sale.detail.customerName,
                // Échéance ISO (aaaa-mm-jj) affichée en jj/mm/aaaa.
                dueDateLabel = sale.detail.dueDate?.take(10)?.split("-")
                    ?.takeIf { it.size == 3 }?.let { (y, m, d) -> "$d/$m/$y" },
            ),
        )
        // Success and Failure are the two branches handled; a failure shows the printer's own
        // message after the prefix.
        feedback.value = when (val result = printerManager.currentPrinter().printText(receipt)) {
            is PrinterResult.Success -> "Reçu envoyé à l'imprimante."
            is PrinterResult.Failure -> "Échec d'impression : ${result.message}"
        }
    }
}

/**
 * Draws one queued sale: the reference line with date, cashier and customer, the total, a status
 * chip, and the retry and print buttons. Below them come the explanatory lines for pending,
 * rejected and noted sales. It holds no state; actions go out through onPrint and onRetry, and
 * syncing only gates the retry button.
 */
@Composable
internal fun OfflineSaleRow(
    sale: OfflineSale,
    ownedByCurrentUser: Boolean,
    syncing: Boolean,
    onPrint: () -> Unit,
    onRetry: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    sale.serverReference ?: sale.offlineNumber,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = SpaceMono,
                    maxLines = 1,
                )
                Text(
                    buildString {
                        // Starts with the short date; a blank cashier or customer name is skipped
                        // together with its " · " separator.
                        append(dateLabel(sale.createdAt))
                        sale.cashierName.takeIf { it.isNotBlank() }?.let { append(" · $it") }
                        sale.detail.customerName?.takeIf { it.isNotBlank() }?.let { append(" · $it") }
                    },
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Amounts are rounded to whole units before display, so decimals never appear in the
            // row.
            Text(
                "${formatAmount(sale.total)} FCFA",
                modifier = Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SpaceMono,
                maxLines = 1,
            )
        }

        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each of the three statuses maps to its own label and colour pair.
            when (sale.status) {
                OfflineSaleStatus.Pending -> StatusChip(
                    label = "À envoyer",
                    contentColor = ZbAccentDark,
                    backgroundColor = ZbAccentLight,
                )

                // Once synced with a server reference, the header shows that reference, and the
                // chip keeps the offline number visible beside it.
                OfflineSaleStatus.Synced -> StatusChip(
                    label = if (sale.serverReference != null) "Envoyée · reçu ${sale.offlineNumber}" else "Envoyée",
                    contentColor = ZbGreenDark,
                    backgroundColor = ZbGreenLight,
                )

                OfflineSaleStatus.Rejected -> StatusChip(
                    label = "Refusée par le serveur",
                    contentColor = ZbDangerDark,
                    backgroundColor = ZbDangerLight,
                )
            }

            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                // Retry appears only for a rejected sale that is retryable and belongs to the
                // current user, and it is disabled while a sync runs. Print is offered in every
                // status.
                if (sale.status == OfflineSaleStatus.Rejected && ownedByCurrentUser && sale.retryable) {
                    OutlinedButton(
                        onClick = onRetry,
                        modifier = Modifier.padding(end = 8.dp).height(36.dp),
                        enabled = !syncing,
                    ) { Text("Réessayer", fontSize = 12.sp) }
                }
                OutlinedButton(onClick = onPrint, modifier = Modifier.height(36.dp)) {
                    Text("Imprimer", fontSize = 12.sp)
                }
            }
        }

        // A pending sale from another cashier gets a note that it will go out at that cashier's
        // next connection on this terminal.
        if (sale.status == OfflineSaleStatus.Pending && !ownedByCurrentUser) {
            Text(
                "Vente de ${sale.cashierName} : elle partira à sa prochaine connexion sur ce terminal.",
                modifier = Modifier.padding(top = 6.dp),
                color = ZbAccentDark,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }

        if (sale.status == OfflineSaleStatus.Rejected) {
            // A missing server error falls back to a generic refusal text. A non-retryable sale
            // shows the reason alone. A retryable one adds either an instruction to retry here,
            // for its owner, or to have the named cashier resend it.
            val reason = sale.lastError ?: "Refus sans explication."
            val tail = when {
                !sale.retryable -> ""
                ownedByCurrentUser -> " L'argent a été encaissé : corrigez la cause dans le back-office, puis touchez « Réessayer »."
                else -> " L'argent a été encaissé : à corriger dans le back-office, puis à renvoyer par ${sale.cashierName}."
            }
            Text(
                reason + tail,
                modifier = Modifier.padding(top = 6.dp),
                color = ZbDangerDark,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }

        // Any note stored on the sale is shown as given, whatever the status.
        sale.note?.let { note ->
            Text(
                note,
                modifier = Modifier.padding(top = 6.dp),
                color = ZbAccentDark,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

@Composable
private fun StatusChip(label: String, contentColor: Color, backgroundColor: Color) {
    // A rounded pill shared by the header's link chip and each row's status chip.
    Surface(shape = RoundedCornerShape(20.dp), color = backgroundColor) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = contentColor,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Checks run in order. Nothing pending gives null before anything else is read. An unreachable
 * server gives the network message, whatever the report says. Otherwise the last report's blocker
 * picks the text, and a null report or any other blocker gives null.
 */
private fun SyncReport?.reportMessage(serverReachable: Boolean, pending: Int): String? {
    if (pending == 0) return null
    if (!serverReachable) {
        return "Pas de connexion au serveur. Les ventes partiront toutes seules au retour du réseau : un partage de connexion depuis un téléphone suffit."
    }
    return when (this?.blocker) {
        SyncBlocker.NeedsSession ->
            "Le serveur n'a pas de session de caisse ouverte à votre nom. Ouvrez-en une depuis l'écran de vente : les ventes partiront ensuite."

        SyncBlocker.NeedsLogin ->
            "Le serveur ne reconnaît plus votre connexion. Changez d'utilisateur puis reconnectez-vous avec votre PIN."

        // With a report message "X" this reads "…une erreur : X Nouvel essai…"; without one it
        // reads "…une erreur. Nouvel essai…".
        SyncBlocker.ServerError ->
            "Le serveur a répondu par une erreur${this?.message?.let { " : $it" } ?: "."} Nouvel essai automatique dans un instant."

        else -> null
    }
}

/**
 * Adds "s" only above one: 1 gives "1 vente", 0 gives "0 vente", 2 gives "2 ventes".
 */
private fun plural(count: Int, word: String): String = "$count $word" + if (count > 1) "s" else ""

/**
 * Math.round gives the nearest whole number as a Long, and "%,d" groups its thousands using the
 * default locale. Only commas are then turned into spaces: under a comma-grouping locale, 12500.6
 * becomes 12501, then "12,501", then "12 501".
 */
private fun formatAmount(value: Double): String = "%,d".format(Math.round(value))
    .replace(',', ' ')

/**
 * A new formatter is made on each call, using French month and day conventions and the default
 * time zone. The short default pattern omits the year for rows, while the receipt passes a full
 * pattern.
 */
private fun dateLabel(millis: Long, pattern: String = "dd/MM HH:mm"): String =
    SimpleDateFormat(pattern, Locale.FRANCE).format(Date(millis))
