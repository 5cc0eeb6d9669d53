/*
 * Shows the closing (Z) report for a cash session. It loads the report once from the sales
 * repository, then shows the shop header, the session details, totals per payment mode, credit and
 * debt figures, and a cash check against an amount counted by hand that the caller may pass in.
 * Three remembered values (loading, report, loadError) decide which of three branches the column
 * shows, and two more (printing, printMessage) drive the print button. Printing turns the same
 * report into text and sends it to the current printer on a coroutine, then shows whether it
 * worked below the card. formatAmount and ReportRow give every figure the same rounded, monospaced
 * layout.
 */
package cm.ict4u.zbilling.net.pos.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.SessionReport
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDanger
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenPale
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Rounds to a whole number and groups thousands with spaces. Math.round rounds halves upward, so
 * 2.5 becomes 3 and -2.5 becomes -2. The grouping comes from the default locale and only commas
 * are replaced: where the locale groups with commas, 1234567.6 rounds to 1234568 and prints as "1
 * 234 568".
 */
private fun formatAmount(value: Double): String {
    return String.format("%,d", Math.round(value)).replace(',', ' ')
}

/**
 * Needs both UUIDs to fetch the report. countedCash is optional: when it is null, no counted
 * amount or difference is shown. onDone is handed straight to the bottom button.
 */
@Composable
fun ZReportScreen(
    shopUuid: String,
    sessionUuid: String,
    salesRepository: SalesRepository,
    printerManager: PrinterManager,
    countedCash: Double? = null,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // stops a print still in progress.
    val scope = rememberCoroutineScope()
    // Stays null until a successful load, and also stays null for good if the load fails.
    var report by remember { mutableStateOf<SessionReport?>(null) }
    // Starts true so the spinner shows on the first frame, before the effect has run. Only the
    // effect sets it to false.
    var loading by remember { mutableStateOf(true) }
    // Set while a print job runs. It disables the button and shows a small spinner inside it.
    var printing by remember { mutableStateOf(false) }
    // Holds the repository's error text. It is only read when report is still null after loading.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Cleared at the start of each print attempt, so an old result never sits beside a new job.
    var printMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on sessionUuid, so the fetch runs once per session and is not repeated on
    // recomposition. It does not set loading back to true or clear earlier values before fetching
    // again.
    LaunchedEffect(sessionUuid) {
        when (val result = salesRepository.zReport(shopUuid, sessionUuid)) {
            is ApiResult.Success -> {
                report = result.data
            }
            is ApiResult.Error -> loadError = result.message
        }
        // Runs after either outcome, so the spinner always gives way to the report or to the error
        // text.
        loading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()),
    ) {
        // The order of the branches matters. Loading is checked first, so a null report while the
        // fetch is still running never shows as an error.
        when {
            loading -> {
                CircularProgressIndicator(
                    modifier = Modifier.padding(20.dp),
                )
            }
            // Shows the repository's message if there is one. Otherwise it shows a fixed "not
            // found" text, for example when the load succeeded but returned no data.
            report == null -> {
                Text(
                    text = loadError ?: "Rapport introuvable.",
                    modifier = Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            else -> {
                // Safe to assert here because the branch above has already handled null. The
                // snapshot is also captured by the print lambda below.
                val r = report!!

                // The difference exists only when both the counted amount and the expected cash
                // are known. For example, 50000 counted against 48500 expected gives +1500, while
                // a missing cash balance gives null and hides the difference row.
                val expectedForDiff = r.cashBalance?.expected
                val diff = if (countedCash != null && expectedForDiff != null) {
                    countedCash - expectedForDiff
                } else null

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ZbGreenPale)
                        .padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .border(2.dp, MaterialTheme.colorScheme.primary, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("🔖", fontSize = 24.sp)
                    }
                    Text(
                        text = "Rapport Z généré",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                    )
                    // Uses the readable session reference when there is one. Otherwise it shows
                    // the first 8 characters of the UUID in upper case, so "a1b2c3d4-…" becomes
                    // "A1B2C3D4".
                    Text(
                        text = "Session n° ${r.sessionReference ?: r.sessionUuid.take(8).uppercase()}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, ZbBorder, RoundedCornerShape(16.dp))
                        .padding(20.dp),
                ) {
                    Text(
                        text = r.shopName.uppercase(),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        text = "Rapport de clôture de caisse",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 14.dp),
                    )

                    HorizontalDivider(color = ZbBorder)

                    Column(modifier = Modifier.padding(vertical = 12.dp)) {
                        ReportRow(label = "Caissier(e)", value = r.cashierName ?: "—")
                        // Keeps the first 16 characters and turns every 'T' into a space. A
                        // date-time string in ISO form therefore shows the date plus hours and
                        // minutes, without seconds. A missing date shows a dash.
                        ReportRow(label = "Ouverture", value = r.startDate?.take(16)?.replace('T', ' ') ?: "—")
                        ReportRow(label = "Fermeture", value = r.endDate?.take(16)?.replace('T', ' ') ?: "—")
                        ReportRow(label = "Nombre de ventes", value = "${r.salesCount}")
                    }

                    HorizontalDivider(color = ZbBorder)

                    Column(modifier = Modifier.padding(vertical = 12.dp)) {
                        // The heading changes when debts were collected during the session,
                        // because the rows then list money taken in rather than sales alone.
                        Text(
                            text = if (r.debtCollectedCount > 0) "ENCAISSEMENTS PAR MODE" else "VENTES PAR MODE DE PAIEMENT",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline,
                            letterSpacing = 1.sp,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                        // One row per payment account, in the order the report gives them. An
                        // empty list falls through to the "no sales" note below.
                        r.paymentBreakdown.forEach { line ->
                            ReportRow(
                                label = line.accountName,
                                value = formatAmount(line.total),
                            )
                        }
                        if (r.paymentBreakdown.isEmpty()) {
                            Text(
                                text = "Aucune vente.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                    }

                    HorizontalDivider(color = ZbBorder)

                    // This block only appears when the report flags credit activity. It then
                    // splits the totals into money collected, credit sales and the total invoiced.
                    if (r.hasCreditActivity) {
                        Column(modifier = Modifier.padding(top = 12.dp)) {
                            ReportRow(
                                label = "Ventes encaissées",
                                value = formatAmount(r.totalSales),
                            )
                            // The credit and debt rows are hidden when their count is zero, even
                            // inside the credit block. Only "Total facturé" carries the currency
                            // and bold text.
                            if (r.creditCount > 0) {
                                ReportRow(
                                    label = "Ventes à crédit (${r.creditCount})",
                                    value = formatAmount(r.creditTotal),
                                )
                            }
                            ReportRow(
                                label = "Total facturé",
                                value = "${formatAmount(r.invoicedTotal)} FCFA",
                                bold = true,
                            )
                            if (r.debtCollectedCount > 0) {
                                ReportRow(
                                    label = "Impayés encaissés (${r.debtCollectedCount})",
                                    value = formatAmount(r.debtCollectedTotal),
                                )
                            }
                        }
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = if (r.hasCreditActivity) "TOTAL ENCAISSÉ" else "TOTAL VENTES",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        // Matches the label on the left. With credit activity the headline is
                        // collectedTotal, otherwise totalSales, so the two switch together.
                        Text(
                            text = "${formatAmount(if (r.hasCreditActivity) r.collectedTotal else r.totalSales)} FCFA",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            fontFamily = SpaceMono,
                        )
                    }

                    HorizontalDivider(color = ZbBorder)

                    // The section appears if either value is known. Each row inside it then checks
                    // its own source, so a counted amount can show without an expected figure.
                    if (r.cashBalance != null || countedCash != null) {
                        Column(modifier = Modifier.padding(top = 12.dp)) {
                            r.cashBalance?.let { cb ->
                                ReportRow(
                                    label = "Fond de caisse initial",
                                    value = formatAmount(cb.openingAmount),
                                    muted = true,
                                )
                                ReportRow(
                                    label = "Espèces théoriques",
                                    value = formatAmount(cb.expected),
                                    muted = true,
                                )
                            }
                            countedCash?.let {
                                ReportRow(
                                    label = "Montant compté",
                                    value = formatAmount(it),
                                    muted = true,
                                )
                            }
                            // The sign is shown as text and the number is printed as an absolute
                            // value. For example, -1500 shows as "− 1 500 FCFA" and 0 shows as "0
                            // FCFA" with no sign. Only an exact zero is green; any other
                            // difference uses the danger colour.
                            diff?.let {
                                ReportRow(
                                    label = "Écart constaté",
                                    value = (if (it > 0) "+ " else if (it < 0) "− " else "") + formatAmount(abs(it)) + " FCFA",
                                    bold = true,
                                    muted = false,
                                    valueColor = if (it == 0.0) ZbGreenDark else ZbDanger,
                                )
                            }
                        }
                    }
                }

                printMessage?.let { msg ->
                    Text(
                        text = msg,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 6.dp),
                    )
                }

                // The button changes printing and printMessage before launching the job. The
                // button is therefore disabled at once and a second tap cannot start a parallel
                // print.
                OutlinedButton(
                    onClick = {
                        printing = true
                        printMessage = null
                        scope.launch {
                            // Uses the report snapshot captured at composition and the same
                            // countedCash, so the printed text matches the figures on screen.
                            val text = ReceiptFormatter.zReport(
                                shopName = r.shopName,
                                cashierName = r.cashierName,
                                report = r,
                                countedCash = countedCash,
                            )
                            // The printer is looked up on every press rather than once, so a
                            // change of printer between attempts is picked up.
                            val printer = printerManager.currentPrinter()
                            printMessage = when (val pr = printer.printText(text)) {
                                is PrinterResult.Success ->
                                    "Rapport Z envoyé à l'imprimante."
                                is PrinterResult.Failure ->
                                    "Échec d'impression : ${pr.message}"
                            }
                            // Runs after either result. The button comes back only once printText
                            // has returned.
                            printing = false
                        }
                    },
                    enabled = !printing,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    if (printing) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 8.dp).size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    Text("🖨  Imprimer", fontWeight = FontWeight.Bold)
                }
                TextButton(
                    onClick = onDone,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 20.dp),
                ) {
                    Text("🏠  Retour au tableau de bord", color = ZbGreenDark, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Lays out a label and a value at opposite edges. The label takes all the space left over and
 * wraps if needed, so the value keeps its natural width. muted switches both texts to the smaller
 * style.
 */
@Composable
private fun ReportRow(
    label: String,
    value: String,
    bold: Boolean = false,
    muted: Boolean = false,
    valueColor: Color? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = if (muted) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier
                .weight(1f)
                .padding(end = 8.dp),
        )
        Text(
            text = value,
            style = if (muted) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = SpaceMono,
            color = valueColor ?: MaterialTheme.colorScheme.onBackground,
        )
    }
}
