/*
 * Builds the Compose form that records a cash-in or cash-out on a finance account, which can also
 * be the payment of an unpaid sales or supplier invoice. OperationFormPanel keeps every field in
 * remembered state seeded from the prefill. It reloads label and category suggestions from the
 * finance repository whenever the operation type changes, and opens picker sheets through boolean
 * flags. Pressing the action button runs validation and then opens a confirmation dialog; only
 * that dialog's confirm button hands a FormDraft to onSubmit. Picking an invoice replaces the
 * label, partner, category, reference and note fields with InvoiceCard and prefills the amount,
 * while InvoicePickerSheet fetches unpaid invoices page by page with a debounced search.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.FinanceAccount
import cm.ict4u.zbilling.net.pos.domain.model.FinanceReasons
import cm.ict4u.zbilling.net.pos.domain.model.LabelGroup
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.UnpaidInvoice
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDanger
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono

import kotlin.math.roundToLong

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Formulaire d'opération : compte, libellé, payeur/bénéficiaire, montant à
 * 9 chiffres, référence/note, catégorie facultative (un libellé connu la pré-
 * remplit). Le libellé peut être remplacé par le règlement d'une facture :
 * montant prérempli = reste à payer. Confirmation avant toute validation.
 */
private val GroupLabels = mapOf(
    LabelGroup.Mine to "Mes libellés",
    LabelGroup.Space to "Mon espace",
    LabelGroup.Reference to "Suggestions",
)

/**
 * Holds all form state itself and reports back only through onCancel and onSubmit; busy only
 * drives the button's loading state, and online gates invoice payment. The remembered values read
 * prefill and accounts only on first composition, because remember has no keys here, so later
 * changes to those arguments do not reset fields already shown.
 */
@Composable
fun OperationFormPanel(
    prefill: FormPrefill,
    accounts: List<FinanceAccount>,
    canPaySupplierInvoices: Boolean,
    shopUuid: String,
    online: Boolean,
    financeRepository: FinanceRepository,
    salesRepository: SalesRepository,
    busy: Boolean,
    onCancel: () -> Unit,
    onSubmit: (FormDraft) -> Unit,
) {
    var opType by remember { mutableStateOf(prefill.opType) }
    // Uses the prefilled account when its uuid is in the list; otherwise it auto-selects an
    // account only when exactly one exists. With three accounts and no match, the field starts
    // empty and validation asks for one.
    var account by remember { mutableStateOf(accounts.firstOrNull { it.uuid == prefill.accountUuid } ?: accounts.singleOrNull()) }
    var label by remember { mutableStateOf(prefill.label) }
    var category by remember { mutableStateOf(prefill.category) }
    // Records that the user chose the category, so chooseLabel stops overwriting it; it starts
    // true when the prefill already carries a category. Choosing "Sans catégorie" also sets it, so
    // an explicit empty choice sticks too.
    var hasCategory by remember { mutableStateOf(prefill.category != null) }
    var partner by remember { mutableStateOf(prefill.partner) }
    // A zero or negative prefill amount leaves the field blank, so the "0" placeholder shows
    // instead of a value.
    var amountText by remember { mutableStateOf(if (prefill.amount > 0) prefill.amount.toString() else "") }
    var reference by remember { mutableStateOf(prefill.reference) }
    var note by remember { mutableStateOf(prefill.note) }
    // Becomes non-null once an invoice is picked, and that switches the layout, the validation and
    // the built draft into invoice-payment mode.
    var invoice by remember { mutableStateOf<UnpaidInvoice?>(null) }
    var reasons by remember { mutableStateOf(FinanceReasons()) }
    var reasonsError by remember { mutableStateOf<String?>(null) }

    var showAccountSheet by remember { mutableStateOf(false) }
    var showLabelSheet by remember { mutableStateOf(false) }
    var showCategorySheet by remember { mutableStateOf(false) }
    var showPartnerSheet by remember { mutableStateOf(false) }
    var showInvoiceSheet by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }

    // Choisit un libellé (retire la facture éventuelle) et préremplit sa
    // catégorie tant qu'aucune n'a été choisie.
    fun chooseLabel(text: String) {
        label = text
        invoice = null
        if (!hasCategory) {
            // A label with no known category leaves the current category unchanged rather than
            // clearing it.
            reasons.categoryFor(text)?.let { category = it }
        }
    }

    // (Re)charge les libellés propres au type d'opération.
    LaunchedEffect(opType) {
        // Keyed on opType, so switching direction cancels a pending load and starts a new one. On
        // error only the message changes, and the previous suggestions stay in reasons.
        reasonsError = null
        when (val r = financeRepository.reasons(shopUuid, opType)) {
            is ApiResult.Success -> reasons = r.data
            is ApiResult.Error -> reasonsError = r.message
        }
    }

    // Derived again on every recomposition: non-digits are dropped and at most nine digits are
    // kept, so "12 500" gives 12500, and an empty or digit-free text gives 0. Nine digits cap the
    // value at 999,999,999, well within Long.
    val amount = amountText.filter(Char::isDigit).take(9).toLongOrNull() ?: 0L
    val credit = opType == OpType.Credit
    val accent = directionColor(opType)

    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip acts only when switching away from the current type. It drops any picked
        // invoice because a credit pays sales invoices and a debit pays supplier invoices, which
        // InvoicePickerSheet loads by direction.
        ToggleChip(
            text = "Encaissement",
            selected = credit,
            color = ZbGreenMid,
            modifier = Modifier.weight(1f),
            onClick = { if (!credit) { opType = OpType.Credit; invoice = null } },
        )
        ToggleChip(
            text = "Décaissement",
            selected = !credit,
            color = ZbDanger,
            modifier = Modifier.weight(1f),
            onClick = { if (credit) { opType = OpType.Debit; invoice = null } },
        )
    }

    SelectField(
        label = "Compte / caisse",
        value = account?.let { "${it.name} — ${formatAmount(it.balance)} FCFA" },
        placeholder = "Sélectionnez un compte",
        onClick = { showAccountSheet = true },
    )

    if (invoice == null) {
        // Libellé : choix proposé ou saisie libre ; la liste propose aussi le
        // règlement d'une facture (ligne spéciale en tête).
        SelectField(
            label = "Libellé / nature de l'opération",
            value = label,
            placeholder = "Choisir ou saisir un libellé",
            onClick = { showLabelSheet = true },
        )
        // The suggestion-load error shows as a muted hint under the label field.
        reasonsError?.let { message ->
            Text(
                text = message,
                color = ZbTextMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
            )
        }
    } else {
        // Facture choisie : montant prérempli au reste à payer, éditable.
        InvoiceCard(invoice = invoice!!, credit = credit, onRemove = { invoice = null; label = null })
    }

    // The field itself keeps only digits, capped at nine, so the text and the amount derived above
    // agree; the prefilled invoice amount also enters through amountText.
    TextInput(
        label = "Montant (FCFA)",
        value = amountText,
        onValueChange = { amountText = it.filter(Char::isDigit).take(9) },
        placeholder = "0",
        keyboardNumeric = true,
    )

    // Outside invoice mode, the partner, category, reference and note fields appear. In invoice
    // mode they are hidden, and the confirm step leaves their values out of the draft.
    if (invoice == null) {
        // The label and placeholder follow the direction: payer for a credit, beneficiary for a
        // debit.
        SelectField(
            label = if (credit) "Payeur" else "Bénéficiaire",
            value = partner?.fullname,
            placeholder = if (credit) "Qui vous paie ?" else "Qui recevez-vous ?",
            onClick = { showPartnerSheet = true },
        )
        SelectField(
            label = "Catégorie (facultatif)",
            value = category,
            placeholder = "Choisir une catégorie",
            onClick = { showCategorySheet = true },
        )
        TextInput("Référence", reference, { reference = it }, placeholder = "N° de pièce (facultatif)")
        TextInput("Note", note, { note = it }, placeholder = "Note interne (facultative)")
    } else {
        // Allows half a unit over the remaining balance, which covers the rounding applied when
        // the amount was prefilled. With 1500.6 remaining, the prefill is 1501, and 1501 > 1501.1
        // is false, so no warning shows; typing 1502 shows it.
        val over = amount > invoice!!.remaining + 0.5
        if (over) {
            Text(
                "Le montant dépasse le reste à payer (${formatAmount(invoice!!.remaining)} FCFA).",
                color = ZbDangerDark,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
    }

    // Shows the first failed rule from the last press of the action button. Editing fields does
    // not clear it; only the next press, or choosing the invoice row while offline, replaces it.
    formError?.let {
        Text(it, color = ZbDangerDark, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton(text = "Annuler", onClick = onCancel)
        // Disabled while the amount is 0, so validation never sees a zero amount; the label also
        // previews the amount being posted.
        ActionButton(
            text = (if (credit) "Encaisser" else "Décaisser") + " ${formatAmount(amount)} FCFA",
            color = accent,
            enabled = amount > 0,
            busy = busy,
            modifier = Modifier.weight(1f),
            onClick = {
                formError = when {
                    // Rules are checked in order and the first match becomes the message, so a
                    // missing account is reported before anything else. Label and partner are
                    // required only outside invoice mode, while the remaining-balance and
                    // connection checks apply only to invoices.
                    account == null -> "Veuillez sélectionner un compte."
                    invoice == null && label.isNullOrBlank() -> "Indiquez le libellé de l'opération."
                    invoice == null && partner == null -> if (credit) "Indiquez le payeur." else "Indiquez le bénéficiaire."
                    // Uses the same half-unit tolerance as the live warning, so the button accepts
                    // exactly what the warning does not flag.
                    invoice != null && amount > invoice!!.remaining + 0.5 -> "Le montant dépasse le reste à payer."
                    // Checked again here because the invoice may have been picked while online and
                    // the connection lost since.
                    invoice != null && !online -> "Connexion requise pour régler une facture."
                    else -> null
                }
                if (formError == null) showConfirm = true
            },
        )
    }

    if (showConfirm) {
        // The dialog sentence names the invoice reference and customer in invoice mode, and the
        // label otherwise. Confirm closes the dialog first and sends nothing if the account is
        // null. In invoice mode the draft label becomes "Règlement" plus the reference, trimmed so
        // a missing reference leaves just "Règlement", and category, partner, reference and note
        // are emptied.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Confirmer") },
            text = {
                Text(
                    (if (credit) "Encaissement" else "Décaissement") + " de ${formatAmount(amount)} FCFA sur « ${account?.name} »" +
                        (invoice?.let { " — facture ${it.reference ?: ""} (${it.customerName ?: ""})" } ?: " — ${label ?: ""}") + ".",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirm = false
                        val acc = account ?: return@TextButton
                        val inv = invoice
                        onSubmit(
                            FormDraft(
                                opType = opType,
                                account = acc,
                                label = if (inv != null) "Règlement ${inv.reference ?: ""}".trim() else label.orEmpty(),
                                category = if (inv == null) category else null,
                                partner = if (inv == null) partner else null,
                                amount = amount,
                                reference = if (inv == null) reference else "",
                                note = if (inv == null) note else "",
                                invoice = inv,
                            ),
                        )
                    },
                ) { Text("Valider") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Annuler") } },
        )
    }

    // Accounts are listed in order of their mode, with search enabled only above six accounts. The
    // picked key is matched back by uuid to recover the full account object.
    if (showAccountSheet) {
        PickerSheet(
            title = "Compte / caisse",
            items = accounts.sortedBy { it.mode }.map {
                PickerItem(key = it.uuid, title = it.name, group = accountModeLabel(it.mode), trailing = formatAmount(it.balance))
            },
            searchable = accounts.size > 6,
            emptyMessage = "Aucun compte ou caisse ne vous est attribué dans cet espace.",
            onPick = { item ->
                account = accounts.firstOrNull { it.uuid == item.key }
                showAccountSheet = false
            },
            onDismiss = { showAccountSheet = false },
        )
    }

    if (showLabelSheet) {
        // The invoice header row is offered for every credit, but for a debit only when
        // canPaySupplierInvoices holds; otherwise the header list is empty. Its caption warns when
        // offline, and picking it offline sets the form error instead of opening the invoice
        // sheet.
        val invoiceRow = when {
            credit -> PickerItem(
                key = "invoice",
                title = "Encaisser une facture de vente",
                subtitle = if (online) "Factures impayées de l'espace" else "Connexion requise",
            )
            canPaySupplierInvoices -> PickerItem(
                key = "invoice",
                title = "Régler une facture fournisseur",
                subtitle = if (online) "Factures d'achat à régler" else "Connexion requise",
            )
            else -> null
        }
        PickerSheet(
            title = "Libellé / nature de l'opération",
            headerItems = listOfNotNull(invoiceRow),
            items = reasons.labels.map { entry ->
                PickerItem(key = "${entry.group}|${entry.text}", title = entry.text, group = GroupLabels[entry.group])
            },
            emptyMessage = "Tapez un libellé : il sera proposé la prochaine fois.",
            customLabel = "Utiliser",
            onCustom = {
                chooseLabel(it)
                showLabelSheet = false
            },
            onHeaderPick = {
                showLabelSheet = false
                if (online) {
                    showInvoiceSheet = true
                } else {
                    formError = "Connexion requise pour régler une facture."
                }
            },
            onPick = { item ->
                chooseLabel(item.title)
                showLabelSheet = false
            },
            onDismiss = { showLabelSheet = false },
        )
    }

    if (showCategorySheet) {
        // The "Sans catégorie" row appears only while a category is set, and picking it clears the
        // category. Every path through this sheet except dismissal sets hasCategory, which locks
        // the choice against later label prefills.
        PickerSheet(
            title = "Catégorie",
            headerItems = if (category != null) listOf(PickerItem(key = "none", title = "Sans catégorie")) else emptyList(),
            items = reasons.categories.map { PickerItem(key = it, title = it) },
            emptyMessage = null,
            customLabel = "Utiliser",
            onCustom = {
                category = it
                hasCategory = true
                showCategorySheet = false
            },
            onHeaderPick = {
                category = null
                hasCategory = true
                showCategorySheet = false
            },
            onPick = { item ->
                category = item.title
                hasCategory = true
                showCategorySheet = false
            },
            onDismiss = { showCategorySheet = false },
        )
    }

    if (showPartnerSheet) {
        // allowCreate is passed true only when choosing the beneficiary of a debit.
        ContactPickerSheet(
            title = if (credit) "Payeur" else "Bénéficiaire",
            repository = financeRepository,
            allowCreate = !credit,
            onPick = {
                partner = it
                showPartnerSheet = false
            },
            onDismiss = { showPartnerSheet = false },
        )
    }

    if (showInvoiceSheet) {
        // purchase follows the direction, so a debit lists supplier invoices. On a pick, the label
        // is cleared and the amount is set to the remaining balance rounded to whole FCFA, so
        // 1500.4 becomes "1500"; the user can still edit it.
        InvoicePickerSheet(
            shopUuid = shopUuid,
            purchase = !credit,
            salesRepository = salesRepository,
            onPicked = { picked ->
                invoice = picked
                label = null
                amountText = picked.remaining.roundToLong().toString()
                showInvoiceSheet = false
            },
            onDismiss = { showInvoiceSheet = false },
        )
    }
}

/** Facture choisie + reste à payer (édition laissée au champ montant). */
@Composable
private fun InvoiceCard(invoice: UnpaidInvoice, credit: Boolean, onRemove: () -> Unit) {
    QeCard(borderColor = ZbAccent) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // A draft status adds a star to the title and shows the proforma note below.
                Text(
                    text = (if (credit) "Facture" else "Facture fournisseur") + " " + (invoice.reference ?: "sans numéro") +
                        if (invoice.status == "draft") " ★" else "",
                    color = ZbText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Customer and subject are joined with " · " and null parts are dropped, so when
                // only one is present no separator appears.
                Text(
                    text = listOfNotNull(invoice.customerName, invoice.subject).joinToString(" · "),
                    color = ZbTextMuted,
                    fontSize = 12.sp,
                )
                Text(
                    text = "Reste à payer : ${formatAmount(invoice.remaining)} FCFA",
                    color = ZbText,
                    fontFamily = SpaceMono,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
                if (invoice.status == "draft") {
                    Text(
                        "Proforma : elle sera confirmée par ce règlement.",
                        color = ZbAccent,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            // onRemove clears both invoice and label, which returns the form to plain mode with an
            // empty label; the amount typed or prefilled is kept.
            TextButton(onClick = onRemove) { Text("Retirer") }
        }
    }
}

/** Choix d'une facture impayée, recherche par numéro/client (proformas marquées ★). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InvoicePickerSheet(
    shopUuid: String,
    purchase: Boolean,
    salesRepository: SalesRepository,
    onPicked: (UnpaidInvoice) -> Unit,
    onDismiss: () -> Unit,
) {
    // Used only by "Charger plus", which runs outside the debounced effect: a new search cancels
    // the page it is still loading.
    val scope = rememberCoroutineScope()
    var nextPage by remember { mutableStateOf<Job?>(null) }
    var query by remember { mutableStateOf("") }
    var invoices by remember { mutableStateOf<List<UnpaidInvoice>>(emptyList()) }
    var page by remember { mutableIntStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // null = factures de vente à encaisser ; "buy" = factures fournisseurs à régler.
    val mode = if (purchase) "buy" else null

    // On reset, loads page 1 and replaces the list; otherwise loads the next page and appends it.
    // page advances only on success, so after an error "Charger plus" requests the same page
    // again. While a load runs, loading hides the load-more row, so that button cannot start a
    // second fetch.
    suspend fun load(reset: Boolean) {
        loading = true
        error = null
        val target = if (reset) 1 else page + 1
        when (val r = salesRepository.unpaidInvoices(shopUuid, query, target, mode)) {
            is ApiResult.Success -> {
                invoices = if (reset) r.data.invoices else invoices + r.data.invoices
                hasMore = r.data.hasMore
                page = target
            }
            is ApiResult.Error -> error = r.message
        }
        loading = false
    }
    // Debounces the search: each change of query cancels the effect during its 300 ms delay, so
    // only a pause in typing triggers a fetch. The first run also loads page 1 when the sheet
    // opens with an empty query.
    LaunchedEffect(query) {
        nextPage?.cancel()
        delay(300)
        load(true)
    }

    // Opens straight to full expansion, and the content column takes 85% of the available height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Color.White) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 14.dp)) {
            SheetTitle(if (purchase) "Factures fournisseurs à régler" else "Factures à encaisser", onDismiss)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text(if (purchase) "N°, objet ou fournisseur…" else "N° ou client…") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                shape = RoundedCornerShape(12.dp),
            )
            // The error shows above the list while the rows already loaded stay in place; the
            // empty notice is suppressed while an error is set.
            error?.let { Text(it, color = ZbDangerDark, fontSize = 12.sp) }
            LazyColumn {
                // Rows are keyed by uuid, so they keep their identity as pages are appended.
                items(invoices, key = { it.uuid }) { invoice ->
                    TextButton(onClick = { onPicked(invoice) }) {
                        Text(invoice.reference ?: "")
                    }
                }
                // Only one footer shows at a time: the loading line first, then load-more while
                // the server reports more pages, then the empty notice if nothing loaded and no
                // error is set.
                if (loading) {
                    item(key = "loading") { Text("Chargement…") }
                } else if (hasMore) {
                    item(key = "more") { TextButton(onClick = { nextPage = scope.launch { load(false) } }) { Text("Charger plus") } }
                } else if (invoices.isEmpty() && error == null) {
                    item(key = "empty") { EmptyNotice(if (purchase) "Aucune facture fournisseur à régler." else "Aucune facture impayée.") }
                }
            }
        }
    }
}
