/*
 * Renders the cash-register closing (Z report) screen in Jetpack Compose. On entry and on each
 * retry, a LaunchedEffect syncs the offline sales queue and reads this cashier's unsent and
 * rejected offline sale counts. If anything is still unsent, or the opening itself is pending, it
 * stops there; otherwise it resolves a "local" session id through the server's session status and
 * loads the Z report. The layout then shows one of four states: a spinner, a blocking message with
 * a retry button, an error text, or the report with a counted-cash field and a live difference.
 * The close button calls closeSession, prints the report on the current printer on success, then
 * hands the returned id and the counted amount to onClosed.
 */
package cm.ict4u.zbilling.net.pos.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.SessionReport
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDanger
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale

import kotlinx.coroutines.launch

/**
 * Rounds to the nearest whole unit (Math.round of a Double gives a Long), groups thousands with
 * %,d, then turns any comma separators into spaces; in a comma-grouping locale 1234567.6 becomes
 * 1234568, then "1,234,568", then "1 234 568".
 */
private fun formatAmount(value: Double): String =
    "%,d".format(Math.round(value)).replace(',', ' ')

/**
 * A null startDate, or one shorter than 16 characters, yields an empty string rather than throwing
 * on substring, so the label line simply renders blank.
 */
private fun sessionDurationLabel(report: SessionReport): String =
    // On isole l'heure (HH:MM) de la date de début.
    report.startDate?.takeIf { it.length >= 16 }?.let { date ->
        "Session ouverte depuis ${date.substring(11, 16)}"
    } ?: ""

/**
 * Any mode other than the three listed, including null, falls back to the neutral "···" marker.
 */
private fun modeIcon(mode: String?): String = when (mode) {
    "cash" -> "💳"
    "bank" -> "🏦"
    "mobile" -> "📱"
    else -> "···"
}

/**
 * Clôture de caisse (rapport Z) : le caissier saisit le montant compté, on calcule l'écart côté
 * client pour l'affichage, puis on ferme la session et on imprime le rapport via le
 * gestionnaire d'imprimante.
 */
@Composable
fun SessionCloseScreen(
    shopUuid: String,
    sessionUuid: String,
    salesRepository: SalesRepository,
    offlineSalesRepository: OfflineSalesRepository,
    printerManager: PrinterManager,
    onOpenOfflineSales: () -> Unit,
    onClosed: (sessionUuid: String, countedCash: Double?) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used only by the close button to run closeSession outside composition; the scope is
    // cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    var report by remember { mutableStateOf<SessionReport?>(null) }
    var countedInput by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    // Disables both the back button and the close button while closeSession runs; it is reset only
    // on an error, and stays true on success because control passes to onClosed.
    var submitting by remember { mutableStateOf(false) }
    // Holds the message from a failed zReport or closeSession, and is cleared at the start of
    // every load and every submission.
    var error by remember { mutableStateOf<String?>(null) }
    // Caisse ouverte hors ligne et pas encore résolue côté serveur : on n'a pas de session_uuid
    // réel à passer au rapport Z → on le résout via l'état de session du serveur.
    var activeSessionUuid by remember { mutableStateOf(sessionUuid) }
    // Comptes bornés au caissier connecté.
    var unsentSales by remember { mutableStateOf(0) }
    // Unlike unsentSales, a nonzero rejected count does not block closing; it only adds a warning
    // above the close button.
    var rejectedSales by remember { mutableStateOf(0) }
    // L'incrémenter relance le LaunchedEffect ci-dessous et tout le chargement.
    var retryCount by remember { mutableStateOf(0) }

    // Keyed on sessionUuid and retryCount only, so setting activeSessionUuid inside the block does
    // not restart it; once resolved, that value survives retries because it lives in remembered
    // state.
    LaunchedEffect(sessionUuid, retryCount) {
        loading = true
        error = null
        // Tente de vider la file d'abord : les ventes hors ligne encore en attente doivent
        // arriver avant le rapport Z.
        offlineSalesRepository.sync(shopUuid)
        // Both counts are read after sync, so they reflect what is left once the upload attempt is
        // over.
        unsentSales = offlineSalesRepository.unsentCountForCurrentUser(shopUuid)
        rejectedSales = offlineSalesRepository.rejectedCountForCurrentUser(shopUuid)
        // The early return leaves report null and sets loading to false, so the layout falls into
        // the blocking branch, which repeats this same test.
        if (unsentSales > 0 || offlineSalesRepository.hasPendingOpening(shopUuid)) {
            loading = false
            return@LaunchedEffect
        }
        // If sessionStatus fails, activeSessionUuid stays "local" and zReport is still called with
        // it, so any failure surfaces through the zReport error branch.
        if (activeSessionUuid == "local") {
            val resolved = salesRepository.sessionStatus(shopUuid)
            if (resolved is ApiResult.Success) activeSessionUuid = resolved.data.sessionUuid
        }
        // On Error, report keeps its previous value; on a first load that is null, so the message
        // is shown in place of the report.
        when (val result = salesRepository.zReport(shopUuid, activeSessionUuid)) {
            is ApiResult.Success -> report = result.data
            is ApiResult.Error -> error = result.message
        }
        // Reached on both the success and error paths, so the spinner always ends once the report
        // call returns.
        loading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            // Back is disabled during submission so the user cannot leave while the close request
            // is in flight.
            TextButton(onClick = onCancel, enabled = !submitting) {
                Text("‹", color = MaterialTheme.colorScheme.onBackground, fontSize = 26.sp)
            }
            Text("Fermer la caisse", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }

        // The branch order matters: loading first, then the offline block, then a missing report,
        // and only then the full report.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 20.dp))
        } else if (unsentSales > 0 || offlineSalesRepository.hasPendingOpening(shopUuid)) {
            // On bloque la clôture tant que les ventes hors ligne de ce terminal (ou l'ouverture
            // hors ligne) n'ont pas été envoyées au serveur.
            Text(
                buildString {
                    // Builds the French plural by hand: 1 gives "1 vente faite hors ligne est
                    // encore…", and 3 gives "3 ventes faites hors ligne sont encore…".
                    if (unsentSales > 0) {
                        append("$unsentSales vente${if (unsentSales > 1) "s" else ""} faite")
                        append(if (unsentSales > 1) "s" else "")
                        append(" hors ligne ${if (unsentSales > 1) "sont" else "est"} encore sur ce terminal.")
                    } else {
                        // Reached only when unsentSales is 0, so the pending offline opening is
                        // the remaining cause of the block.
                        append("Cette session a été ouverte hors ligne et n'est pas encore sur le serveur.")
                    }
                    append(" La caisse ne peut être fermée qu'une fois tout envoyé : connectez le terminal à Internet (un partage de connexion depuis un téléphone suffit), puis réessayez.")
                },
                color = ZbDanger, modifier = Modifier.padding(top = 12.dp),
            )
            // Incrementing retryCount restarts the LaunchedEffect, which runs sync again and
            // recounts before trying the report.
            Button(
                onClick = { retryCount += 1 },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
            ) { Text("Réessayer l'envoi", fontWeight = FontWeight.Bold) }
            TextButton(onClick = onOpenOfflineSales, modifier = Modifier.fillMaxWidth()) {
                Text("Gérer les ventes hors ligne")
            }
        } else if (report == null) {
            // When zReport returned Success, or was never called, error is null and the generic
            // "Session introuvable." is shown.
            Text(error ?: "Session introuvable.", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp))
        } else {
            // report is a delegated var, so it gets no smart cast; the enclosing else branch
            // already guarantees it is non-null in this composition.
            val r = report!!
            // cashBalance may be null, in which case the opening-float and expected-cash rows and
            // the difference row are all hidden.
            val cash = r.cashBalance

            Text(
                sessionDurationLabel(r),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp, bottom = 18.dp),
            )

            Text(
                "VENTES PAR MODE DE PAIEMENT",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                letterSpacing = 1.5.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // One row per breakdown entry, in the order the report lists them; an empty list shows
            // just the heading.
            r.paymentBreakdown.forEach { line ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(modeIcon(line.mode), fontSize = 15.sp, modifier = Modifier.padding(end = 10.dp))
                    Text(line.accountName, modifier = Modifier.weight(1f))
                    Text(formatAmount(line.total), fontWeight = FontWeight.Bold, fontFamily = SpaceMono)
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(ZbGreenPale)
                    .padding(16.dp)
                    .padding(top = 8.dp),
            ) {
                CloseStatRow("Total ventes", r.totalSales, bold = true, valueColor = ZbGreenDark)
                if (cash != null) {
                    CloseStatRow("Fond de caisse initial", cash.openingAmount)
                    CloseStatRow("Espèces théoriques en caisse", cash.expected, bold = true)
                }
            }

            Text(
                "MONTANT COMPTÉ EN CAISSE",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                letterSpacing = 1.5.sp,
                modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
            )
            // Every keystroke is filtered to digits, which strips spaces, decimal points and minus
            // signs, so the field always holds an empty string or a non-negative whole number.
            OutlinedTextField(
                value = countedInput,
                onValueChange = { countedInput = it.filter(Char::isDigit) },
                placeholder = { Text("0", fontFamily = SpaceMono) },
                trailingIcon = { Text("FCFA", color = MaterialTheme.colorScheme.outline) },
                singleLine = true,
                textStyle = androidx.compose.ui.text.TextStyle(fontFamily = SpaceMono, fontWeight = FontWeight.Bold, fontSize = 24.sp),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth(),
            )

            // An empty field gives null here, which hides the difference row until the cashier
            // types something.
            val counted = countedInput.toDoubleOrNull()
            if (counted != null && cash != null) {
                // Positive means more cash was counted than expected: with an expected 48500,
                // counting 50000 shows "+ 1 500 FCFA" and counting 47000 shows "− 1 500 FCFA",
                // both in the danger colour; only an exact 0.0 is shown in green.
                val diff = counted - cash.expected
                val diffColor = if (diff == 0.0) ZbGreenDark else ZbDanger
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (diff == 0.0) ZbGreenPale else Color(0xFFFCE8E8))
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Écart constaté", modifier = Modifier.weight(1f), color = diffColor, fontWeight = FontWeight.Bold)
                    Text(
                        "${if (diff > 0) "+ " else if (diff < 0) "− " else ""}${formatAmount(kotlin.math.abs(diff))} FCFA",
                        color = diffColor,
                        fontWeight = FontWeight.Bold,
                        fontFamily = SpaceMono,
                    )
                }
            }

            // In this branch a report is already loaded, so any message here comes from a failed
            // closeSession.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp)) }

            // The wording tells the cashier that rejected offline sales are missing from the
            // report while their cash is in the drawer, so the shown difference includes them.
            if (rejectedSales > 0) {
                Text(
                    "$rejectedSales vente${if (rejectedSales > 1) "s" else ""} hors ligne refusée${if (rejectedSales > 1) "s" else ""} " +
                        "par le serveur ${if (rejectedSales > 1) "ne figurent" else "ne figure"} pas dans ce rapport, " +
                        "alors que l'argent est en caisse : l'écart constaté en tient compte. " +
                        "À régulariser depuis « Ventes hors ligne ».",
                    color = ZbDanger,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
                TextButton(onClick = onOpenOfflineSales) { Text("Voir les ventes hors ligne") }
            }

            // Closing goes first, then printing, then navigation; printing happens only after the
            // server accepts the close.
            Button(
                onClick = {
                    submitting = true
                    error = null
                    scope.launch {
                        // Uses activeSessionUuid, which may have been replaced from "local" by the
                        // session-status lookup during loading.
                        when (val result = salesRepository.closeSession(shopUuid, activeSessionUuid)) {
                            is ApiResult.Error -> { error = result.message; submitting = false }
                            is ApiResult.Success -> {
                                // Impression du rapport Z avec le montant compté.
                                val countedValue = countedInput.toDoubleOrNull()
                                // The printed report is the one loaded at screen entry; shop and
                                // cashier names come from it, and nothing is printed if it is
                                // null.
                                report?.let { rep ->
                                    val text = ReceiptFormatter.zReport(rep.shopName, rep.cashierName, rep, countedValue)
                                    // Printing runs before onClosed, so the caller is told of the
                                    // close only after the print call has returned.
                                    printerManager.currentPrinter().printText(text)
                                }
                                // Passes the id returned by closeSession rather than
                                // activeSessionUuid.
                                onClosed(result.data, countedValue)
                            }
                        }
                    }
                },
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp).height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
            ) {
                // While the request runs, a small white spinner sits before the label inside the
                // disabled button.
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp).size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
                Text("🖨  Fermer et imprimer le rapport Z", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The label takes the remaining width on the left and the amount sits on the right; bold makes
 * both texts bold and moves the label from the outline colour to onBackground, while valueColor
 * overrides only the amount's colour.
 */
@Composable
private fun CloseStatRow(label: String, value: Double, bold: Boolean = false, valueColor: Color? = null) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            label,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            color = if (bold) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.outline,
        )
        Text(
            formatAmount(value),
            fontFamily = SpaceMono,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            color = valueColor ?: MaterialTheme.colorScheme.onBackground,
        )
    }
}
