/*
 * Loads one sale from the sales repository and shows its header, items, payments and totals, with
 * a button that reprints the receipt. The loading effect fills sale, errorMessage and isLoading,
 * and the body chooses spinner, error text or detail card from those three values. A print tap
 * runs in the composition's coroutine scope: toReceipt maps the SaleDetail to a SaleReceipt,
 * ReceiptFormatter turns it into text, and the printer manager's current printer prints it. The
 * PrinterResult becomes printMessage, and isPrinting keeps the button disabled until then.
 * dateTimeLabel formats the date for both the screen and the receipt.
 */
package cm.ict4u.zbilling.net.pos.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import cm.ict4u.zbilling.net.pos.domain.model.SaleDetail
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptLine
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptPayment
import cm.ict4u.zbilling.net.pos.hardware.printer.SaleReceipt
import cm.ict4u.zbilling.net.pos.hardware.terminalName
import cm.ict4u.zbilling.net.pos.ui.pos.frDay
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import kotlin.math.floor
import kotlinx.coroutines.launch

/**
 * Vue détail d'une vente, avec réimpression du reçu.
 */
@Composable
fun SaleDetailScreen(
    shopUuid: String,
    saleUuid: String,
    companyName: String,
    shopName: String,
    salesRepository: SalesRepository,
    printerManager: PrinterManager,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a print
    // started just before going back does not outlive the screen.
    val scope = rememberCoroutineScope()
    var sale by remember { mutableStateOf<SaleDetail?>(null) }
    // Starts true so the first frame shows the spinner rather than the "Vente introuvable" branch,
    // which would otherwise match the still-null sale.
    var isLoading by remember { mutableStateOf(true) }
    var isPrinting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var printMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on saleUuid only: a new saleUuid reloads, but a new shopUuid with the same saleUuid
    // does not.
    LaunchedEffect(saleUuid) {
        when (val result = salesRepository.saleDetail(shopUuid, saleUuid)) {
            is ApiResult.Success -> sale = result.data
            is ApiResult.Error -> errorMessage = result.message
        }
        // Set after the when, so loading ends on both success and error and the body falls through
        // to the detail card or the error text.
        isLoading = false
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Text("←", style = MaterialTheme.typography.titleLarge)
            }
            Text(
                text = sale?.reference?.let { "Facture $it" } ?: "Détail de la vente",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(start = 4.dp),
            )
        }

        when {
            // Branch order matters: while loading, sale is still null, so the loading check must
            // come before the null check.
            isLoading -> CircularProgressIndicator(modifier = Modifier.padding(top = 40.dp))
            // Shows the repository's error text if there was one, otherwise a generic not-found
            // message.
            sale == null -> Text(
                text = errorMessage ?: "Vente introuvable.",
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 16.dp),
            )
            else -> {
                // The null case is handled by the branch above, and a delegated state var cannot
                // be smart-cast. Taking loadedSale once also means the print coroutine works on the sale as
                // it was when the button was drawn.
                val loadedSale = sale!!
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .border(1.dp, ZbBorder, RoundedCornerShape(16.dp))
                        .padding(18.dp),
                ) {
                    // dateTimeLabel returns an empty string for a missing or short date, which is
                    // replaced here by a dash.
                    DetailRow("Date", dateTimeLabel(loadedSale.date).ifEmpty { "—" })
                    if (!loadedSale.offlineReference.isNullOrBlank()) {
                        DetailRow("Reçu hors ligne", loadedSale.offlineReference)
                    }
                    DetailRow("Caissier(e)", loadedSale.cashierName ?: "—")
                    // A blank customer name is shown as a dash just like a null one, whereas the
                    // cashier name only falls back when null.
                    DetailRow("Client", loadedSale.customerName?.takeIf { it.isNotBlank() } ?: "—")
                    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = ZbBorder)

                    SectionLabel("ARTICLES")
                    loadedSale.lines.forEach { line ->
                        Text(
                            text = line.name,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        // formatQuantity keeps whole quantities free of ".0", so a line with
                        // quantity 2.0 reads "2 × " followed by the formatted unit price.
                        DetailRow(
                            label = "${formatQuantity(line.quantity)} × ${formatAmount(line.unitPrice)}",
                            value = formatAmount(line.lineTotal),
                        )
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = ZbBorder)

                    SectionLabel("PAIEMENTS")
                    // The forEach below draws nothing for an empty list, so this text is the only
                    // sign that there are no payments.
                    if (loadedSale.payments.isEmpty()) {
                        Text(
                            text = "Aucun paiement.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                    loadedSale.payments.forEach { payment ->
                        DetailRow(
                            label = "${modeIcon(payment.mode)}  ${payment.accountName}",
                            value = formatAmount(payment.amount),
                        )
                    }
                    HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = ZbBorder)

                    // The VAT row appears only for a positive tax total; zero or negative totals
                    // hide it.
                    if (loadedSale.taxTotal > 0) DetailRow("TVA", formatAmount(loadedSale.taxTotal))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            text = "TOTAL",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "${formatAmount(loadedSale.total)} FCFA",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            fontFamily = SpaceMono,
                            color = ZbGreenDark,
                        )
                    }
                    DetailRow("Payé", formatAmount(loadedSale.paid))
                    // A negative difference (overpayment) is never shown.
                    val reste = loadedSale.total - loadedSale.paid
                    // Differences of half a unit or less are hidden, e.g. total 1000 and paid
                    // 999.6 give 0.4, so no "Reste à payer" row appears.
                    if (reste > 0.5) {
                        DetailRow("Reste à payer", formatAmount(reste), valueColor = ZbAccent)
                    }
                }

                // Holds the outcome of the last print attempt; it is cleared at the start of each
                // new attempt.
                printMessage?.let {
                    Text(
                        text = it,
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                    )
                }

                // isPrinting is set before the coroutine starts, so the button is disabled on the
                // next frame and a second tap cannot start a parallel print.
                OutlinedButton(
                    onClick = {
                        isPrinting = true
                        printMessage = null
                        scope.launch {
                            // Built from loadedSale as captured when the button was drawn, with
                            // the company and shop names passed into this screen.
                            val receipt = ReceiptFormatter.saleReceipt(loadedSale.toReceipt(companyName, shopName))
                            // The printer is looked up on each tap, so a printer change takes
                            // effect on the next reprint.
                            val result = printerManager.currentPrinter().printText(receipt)
                            printMessage = when (result) {
                                is PrinterResult.Success -> "Reçu envoyé à l'imprimante."
                                is PrinterResult.Failure -> "Échec d'impression : ${result.message}"
                            }
                            // Re-enables the button only once the printer has answered with
                            // success or failure.
                            isPrinting = false
                        }
                    },
                    enabled = !isPrinting,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // While printing, a small spinner sits to the left of the label inside the
                    // button.
                    if (isPrinting) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 8.dp).size(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    Text("🖨  Réimprimer le reçu", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Small grey, letter-spaced heading used above the items and payments sections.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        letterSpacing = 1.sp,
        color = MaterialTheme.colorScheme.outline,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}

/**
 * Label on the left, value on the right in monospace; valueColor overrides the default
 * onBackground color, as for the amount still due.
 */
@Composable
private fun DetailRow(label: String, value: String, valueColor: Color? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight lets the label take the remaining width and wrap, so long labels do not push
        // the value off the row.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.outline,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = SpaceMono,
            color = valueColor ?: MaterialTheme.colorScheme.onBackground,
        )
    }
}

/**
 * Maps a payment mode code to an emoji; null or any unknown code gets the dots.
 */
private fun modeIcon(mode: String?): String = when (mode) {
    "cash" -> "💳"
    "bank" -> "🏦"
    "mobile" -> "📱"
    else -> "···"
}

/** Quantité lisible : "2" au lieu de "2.0", mais "1.5" reste "1.5". */
private fun formatQuantity(qty: Double): String =
    if (qty == floor(qty)) qty.toLong().toString() else qty.toString()

/** `2026-07-12 06:11:02` → `12/07/2026 06:11`. Chaîne vide si la date manque ou est trop courte. */
fun dateTimeLabel(dateStr: String?): String {
    // The length check guarantees that every substring index below is in range. The positions
    // assume year-month-day then time, and separators are not checked, so "2026-07-12T06:11" also
    // gives "12/07/2026 06:11".
    if (dateStr == null || dateStr.length < 16) return ""
    val day = dateStr.substring(8, 10)
    val month = dateStr.substring(5, 7)
    val year = dateStr.substring(0, 4)
    val time = dateStr.substring(11, 16)
    return "$day/$month/$year $time"
}

/**
 * Copies the sale into a receipt field by field. The terminal name is read when this is called, a
 * missing date yields an empty dateLabel, payments keep only mode and amount (the account name is
 * dropped), and the due date goes through frDay.
 */
fun SaleDetail.toReceipt(companyName: String, shopName: String) = SaleReceipt(
    companyName = companyName,
    shopName = shopName,
    terminalName = terminalName(),
    reference = reference,
    dateLabel = dateTimeLabel(date),
    operatorName = cashierName,
    customerName = customerName,
    lines = lines.map { ReceiptLine(name = it.name, quantity = it.quantity, unitPrice = it.unitPrice, lineTotal = it.lineTotal) },
    taxTotal = taxTotal,
    total = total,
    paid = paid,
    payments = payments.map { ReceiptPayment(mode = it.mode, amount = it.amount) },
    dueDateLabel = frDay(dueDate),
)
