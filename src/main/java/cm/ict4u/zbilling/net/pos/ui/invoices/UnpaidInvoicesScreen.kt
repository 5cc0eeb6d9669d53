/*
 * Screen for collecting payment on a shop's unpaid invoices. It loads pages from
 * SalesRepository.unpaidInvoices, reloading page 1 after a 300 ms pause in typing and appending
 * later pages on demand. Two remembered values switch the body: paying opens PaymentPanel for one
 * invoice, and paidSale, set from the SaleDetail that payInvoice returns, opens PaidPanel.
 * PaidPanel can print a receipt through PrinterManager, and leaving it clears paidSale and reloads
 * page 1. paidSale takes precedence over paying, and while the payment form is open the back arrow
 * closes it instead of leaving the screen.
 */
package cm.ict4u.zbilling.net.pos.ui.invoices

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.PaymentEntry
import cm.ict4u.zbilling.net.pos.domain.model.PaymentMethod
import cm.ict4u.zbilling.net.pos.domain.model.SaleDetail
import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoice
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import cm.ict4u.zbilling.net.pos.ui.history.formatAmount
import cm.ict4u.zbilling.net.pos.ui.history.toReceipt
import cm.ict4u.zbilling.net.pos.ui.pos.PosIcons
import cm.ict4u.zbilling.net.pos.ui.pos.frDay
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenLight
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * « Factures impayées » de la boutique : recherche, pages, encaissement total ou partiel d'une
 * facture sur un mode de paiement, puis impression du reçu du règlement.
 */
@Composable
fun UnpaidInvoicesScreen(
    shopUuid: String,
    companyName: String,
    shopName: String,
    salesRepository: SalesRepository,
    printerManager: PrinterManager,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // scope launches the next-page loads and the reload after a payment; these jobs are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var invoices by remember { mutableStateOf<List<UnpaidInvoice>>(emptyList()) }
    // page is the last page loaded successfully, starting at 1.
    var page by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    // loading shows the footer spinner and hides the next-page button while a load runs.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Page suivante en cours de chargement, annulée par une nouvelle recherche.
    var nextPage by remember { mutableStateOf<Job?>(null) }
    // Facture en cours d'encaissement (formulaire ouvert), puis vente renvoyée après règlement.
    val paying = remember { mutableStateOf<UnpaidInvoice?>(null) }
    // A non-null paidSale replaces both the list and the form with the confirmation panel.
    var paidSale by remember { mutableStateOf<SaleDetail?>(null) }

    // Page 1 replaces the list, a later page is appended; page only advances on success.
    suspend fun load(reset: Boolean) {
        // Search reloads and next-page loads both go through here; clearing error at the start
        // removes a stale message during the new load.
        loading = true
        error = null
        // Example: with page = 2, reset false requests page 3, while reset true always requests
        // page 1; the query is sent untrimmed.
        val target = if (reset) 1 else page + 1
        when (val r = salesRepository.unpaidInvoices(shopUuid, query, target)) {
            is ApiResult.Success -> {
                // A failure changes neither the list nor page, so "Afficher la suite" asks for the
                // same page again.
                invoices = if (reset) r.data.invoices else invoices + r.data.invoices
                hasMore = r.data.hasMore
                page = target
            }
            is ApiResult.Error -> error = r.message
        }
        // Reached after success or error, so the footer goes back to the button or the empty
        // notice.
        loading = false
    }
    // Recherche différée : seule une pause de 300 ms dans la frappe relance la page 1.
    LaunchedEffect(query) {
        // Cancelling a pending next-page job keeps an older search's page from being appended to
        // the new results. The effect also runs on first composition, loading page 1 for the empty
        // query.
        nextPage?.cancel()
        // A new keystroke restarts the effect and cancels this delay, so only a 300 ms pause
        // reaches load.
        delay(300)
        load(true)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The arrow closes the payment form when one is open and only otherwise calls onBack.
            IconButton(onClick = { if (paying.value != null) paying.value = null else onBack() }) {
                Text("←", style = MaterialTheme.typography.titleLarge)
            }
            Text(
                "Factures impayées",
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }

        val sale = paidSale
        val invoice = paying.value
        // paidSale is checked first, so the confirmation stays up after onPaid has cleared paying.
        when {
            sale != null -> PaidPanel(sale, companyName, shopName, printerManager) {
                paidSale = null
                // Reloading page 1 shows the paid invoice's new state, or removes it from the
                // list.
                scope.launch { load(true) }
            }
            // While a panel is shown the search field and list leave composition, but query,
            // invoices and page stay in this screen's state and reappear unchanged.
            invoice != null -> PaymentPanel(
                invoice = invoice,
                shopUuid = shopUuid,
                salesRepository = salesRepository,
                onCancel = { paying.value = null },
                onPaid = {
                    paying.value = null
                    paidSale = it
                },
            )
            else -> {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("N° ou client…") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(bottom = 8.dp)) }
                // UnpaidInvoicesScreenItemContent builds each row's content by index into invoices
                // and is given paying as well; the key and content-type functions below index the
                // same list.
                val itemContent = UnpaidInvoicesScreenItemContent(invoices, paying)
                LazyColumn {
                    // Keys are derived from each invoice's uuid, and LazyColumn requires keys to
                    // be unique within the list.
                    items(
                        invoices.size,
                        key = UnpaidInvoicesScreenKeyFunction({ it.uuid }, invoices),
                        contentType = UnpaidInvoicesScreenContentTypeFunction(UnpaidInvoicesScreenNullKey, invoices),
                    ) { itemContent(this, it) }
                    // One footer at a time: loading, then the next page, then the empty notice.
                    if (loading) {
                        item(key = "loading") { CircularProgressIndicator(Modifier.padding(top = 24.dp)) }
                    } else if (hasMore) {
                        item(key = "more") {
                            // The job is kept in nextPage so that a new search can cancel it, and
                            // a second tap cannot start another load because the spinner replaces
                            // this button while loading.
                            TextButton(onClick = { nextPage = scope.launch { load(false) } }) {
                                Text("Afficher la suite", color = ZbGreenDark, fontWeight = FontWeight.Bold)
                            }
                        }
                    } else if (invoices.isEmpty() && error == null) {
                        // The empty notice is held back while an error is shown, so a failed load
                        // does not claim there are no invoices.
                        item(key = "empty") {
                            Text(
                                "Aucune facture impayée.",
                                modifier = Modifier.padding(top = 40.dp),
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Une facture : numéro, client, échéance, reste à payer et bouton d'encaissement. */
@Composable
internal fun InvoiceRow(invoice: UnpaidInvoice, onPay: () -> Unit) {
    // The info column takes the free width, and the pay button keeps its own size at the right.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(invoice.reference ?: "Sans numéro", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            // Customer name and due date are joined with " · ", skipping whichever is null; when
            // frDay returns null, only the customer name is left. Overdue invoices show this line
            // in the danger colour.
            Text(
                listOfNotNull(invoice.customerName, frDay(invoice.dueDate)?.let { "échéance $it" }).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = if (invoice.overdue) ZbDangerDark else MaterialTheme.colorScheme.outline,
            )
            Text(
                "Reste à payer : ${formatAmount(invoice.remaining)} FCFA",
                style = MaterialTheme.typography.bodySmall,
                fontFamily = SpaceMono,
                fontWeight = FontWeight.Bold,
                color = ZbAccent,
            )
        }
        Button(onClick = onPay, colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark)) { Text("Encaisser") }
    }
}

/**
 * Montant (prérempli du reste à payer) et mode de paiement. Le montant doit être positif et ne pas
 * dépasser le reste à payer de plus d'une demi-unité (arrondi du préremplissage).
 */
@Composable
private fun PaymentPanel(
    invoice: UnpaidInvoice,
    shopUuid: String,
    salesRepository: SalesRepository,
    onCancel: () -> Unit,
    onPaid: (SaleDetail) -> Unit,
) {
    // scope runs the payInvoice call from the button click.
    val scope = rememberCoroutineScope()
    var methods by remember { mutableStateOf<List<PaymentMethod>>(emptyList()) }
    // method stays null until the methods arrive, and the submit checks refuse a payment without
    // it.
    var method by remember { mutableStateOf<PaymentMethod?>(null) }
    // The prefill is the remaining amount rounded to the nearest unit, for example 1234.6 becomes
    // "1235", so the amount check below accepts up to half a unit over the remainder.
    var amountText by remember(invoice.uuid) { mutableStateOf(Math.round(invoice.remaining).toString()) }
    var formError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Un identifiant par formulaire : un nouvel essai après une coupure rejoue le même règlement.
    val transactionId = remember(invoice.uuid) { UUID.randomUUID().toString() }

    // Methods are fetched once per invoice for its customer. A failure shows in formError and
    // leaves the list empty, so no method can be chosen.
    LaunchedEffect(invoice.uuid) {
        when (val r = salesRepository.listPaymentMethods(invoice.customerUuid)) {
            is ApiResult.Success -> {
                methods = r.data
                method = r.data.firstOrNull()
            }
            is ApiResult.Error -> formError = r.message
        }
    }

    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
        Text("Facture ${invoice.reference ?: "sans numéro"}", fontWeight = FontWeight.Bold)
        invoice.customerName?.let { Text(it, color = MaterialTheme.colorScheme.outline) }
        Text(
            "Reste à payer : ${formatAmount(invoice.remaining)} FCFA",
            fontFamily = SpaceMono,
            modifier = Modifier.padding(vertical = 8.dp),
        )
        OutlinedTextField(
            value = amountText,
            onValueChange = { amountText = it },
            label = { Text("Montant") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        Text("Mode de paiement", modifier = Modifier.padding(top = 12.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.outline)
        // Each method is a selectable card, and the selection is compared by uuid, not by object
        // identity.
        methods.forEach { paymentMethod ->
            val selected = paymentMethod.uuid == method?.uuid
            Surface(
                onClick = { method = paymentMethod },
                shape = RoundedCornerShape(10.dp),
                color = if (selected) ZbGreenLight else Color.White,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .border(1.dp, if (selected) ZbGreenDark else ZbBorder, RoundedCornerShape(10.dp)),
            ) { Text(paymentMethod.name, modifier = Modifier.padding(12.dp), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) }
        }
        formError?.let { Text(it, color = ZbDangerDark, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
        Row(modifier = Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onCancel) { Text("Annuler", color = ZbTextMuted, fontWeight = FontWeight.Bold) }
            Button(
                onClick = {
                    val amount = amountText.replace(" ", "").replace(',', '.').toDoubleOrNull()
                    val chosen = method
                    formError = when {
                        // amountText is parsed after removing spaces and turning a comma into a
                        // point, so "12 500,5" gives 12500.5. Unparseable text, zero or a negative
                        // amount stops here, and the checks run in order so only the first failure
                        // is reported.
                        amount == null || amount <= 0.0 -> "Indiquez le montant à encaisser."
                        // Example: with 1234.6 remaining, anything up to 1235.1 passes, including
                        // the rounded prefill 1235.
                        amount > invoice.remaining + 0.5 -> "Le montant dépasse le reste à payer."
                        // The method is checked last, so an amount problem is reported before a
                        // missing method.
                        chosen == null -> "Choisissez le mode de paiement."
                        else -> null
                    }
                    if (formError != null || amount == null || chosen == null) return@Button
                    busy = true
                    scope.launch {
                        // A single PaymentEntry carries the whole amount on the chosen method,
                        // with that method's mode.
                        val entry = PaymentEntry(chosen.uuid, chosen.name, amount, mode = chosen.mode)
                        // On success the returned SaleDetail goes up through onPaid, which
                        // replaces this panel with the confirmation. On error the message is shown
                        // and the form stays open with the same transactionId.
                        when (val r = salesRepository.payInvoice(shopUuid, invoice.uuid, transactionId, listOf(entry))) {
                            is ApiResult.Success -> onPaid(r.data)
                            is ApiResult.Error -> formError = r.message
                        }
                        // Reset after either outcome, which enables "Encaisser" again.
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
            ) { Text("Encaisser", fontWeight = FontWeight.Bold) }
        }
    }
}

/** Règlement enregistré : ce qui reste dû, impression du reçu, retour à la liste. */
@Composable
private fun PaidPanel(
    sale: SaleDetail,
    companyName: String,
    shopName: String,
    printerManager: PrinterManager,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // printing disables the print button while a job runs, and message keeps the outcome of the
    // last attempt.
    var printing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Text("Règlement enregistré", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = ZbGreenDark)
        Text("Facture ${sale.reference ?: "sans numéro"} · payé ${formatAmount(sale.paid)} FCFA", modifier = Modifier.padding(top = 6.dp))
        // A remainder above half a unit is still shown as due, and 0.5 or less counts as settled,
        // the same tolerance the payment form allows.
        Text(
            if (sale.remaining > 0.5) "Reste à payer : ${formatAmount(sale.remaining)} FCFA" else "Facture soldée.",
            fontFamily = SpaceMono,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 6.dp),
        )
        message?.let { Text(it, color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(top = 8.dp)) }
        OutlinedButton(
            onClick = {
                printing = true
                scope.launch {
                    // The receipt is built from the SaleDetail that payInvoice returned, so it
                    // shows the amounts after this payment, and it can be printed again any number
                    // of times.
                    val text = ReceiptFormatter.saleReceipt(sale.toReceipt(companyName, shopName))
                    // The printer is looked up on each tap, and both results end up as a text
                    // message, not an error state.
                    message = when (val r = printerManager.currentPrinter().printText(text)) {
                        is PrinterResult.Success -> "Reçu envoyé à l'imprimante."
                        is PrinterResult.Failure -> "Échec d'impression : ${r.message}"
                    }
                    // Reached after success or failure, so the button can be used again for a
                    // retry.
                    printing = false
                }
            },
            enabled = !printing,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        ) {
            Icon(PosIcons.print, contentDescription = null, modifier = Modifier.padding(end = 8.dp).size(18.dp), tint = ZbGreenDark)
            Text("Imprimer le reçu", color = ZbGreenDark, fontWeight = FontWeight.Bold)
        }
        // onDone lets the screen clear paidSale and reload page 1 of the list.
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ZbGreenDark),
        ) { Text("Retour aux factures impayées", fontWeight = FontWeight.Bold) }
    }
}
