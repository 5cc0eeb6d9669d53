/*
 * Runs the quick-entry flow for cash operations. Tabs, filtered by the loaded permissions, pick
 * the kind of entry, and the view state (Home, Form, Amount, TransferForm, WalletActions,
 * WalletForm) decides which panel shows. Each panel's callback makes a new transaction id and
 * calls submit, which sets busy, runs the repository call in the screen's coroutine scope, then
 * returns to Home with a toast and reloads the context and favourites, or raises the
 * negative-balance prompt that reruns the same call with the same id. The context, load error and
 * favourites are shared holders that loadQuickEntry fills on entry, on retry and after each
 * successful recording. FavoritesPanel and FavoriteAmountPanel draw the credit and debit Home view
 * and the one-step amount entry for a favourite.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.data.repository.SalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.Customer
import cm.ict4u.zbilling.net.pos.domain.model.FinanceContext
import cm.ict4u.zbilling.net.pos.domain.model.FinanceFavorite
import cm.ict4u.zbilling.net.pos.domain.model.FinanceFavorites
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.PaymentEntry
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbPageBackground
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Saisie rapide des opérations de caisse : recettes et dépenses (favoris, formulaire, règlement de
 * facture), mouvements de portefeuille et transferts. Hors ligne, recettes et dépenses sont
 * gardées sur le terminal puis envoyées par la synchronisation. Avec [editLocalId], le formulaire
 * reprend une saisie restée sur le terminal, que l'enregistrement remplace.
 */
@Composable
fun FinanceQuickEntryScreen(
    session: AuthSession,
    tab: String?,
    editLocalId: String?,
    financeRepository: FinanceRepository,
    salesRepository: SalesRepository,
    printerManager: PrinterManager,
    onOpenOperations: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Keys the loading effect, so a session for another shop reloads the context and favourites.
    val shopUuid = session.shop.uuid
    // As on the operations screen, the project name heads printed vouchers when there is one.
    val companyName = session.shop.projectName ?: session.shop.name
    // Collected from a shared flow, so the header and the form's online flag follow reachability
    // while the screen is open.
    val online by NetworkStatus.serverReachable.collectAsState()
    // Plain MutableState holders rather than delegated vars, because loadQuickEntry receives the
    // holders themselves and writes into them.
    val context = remember { mutableStateOf<FinanceContext?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val favorites = remember { mutableStateOf(FinanceFavorites()) }
    // A null or unknown tab name falls back to the credit tab.
    var current by remember { mutableStateOf(QeTab.of(tab) ?: QeTab.Credit) }
    // Home shows the current tab's entry panel; every other view is a sub-screen that back, cancel
    // or a successful recording returns to Home.
    var view by remember { mutableStateOf<QeView>(QeView.Home) }
    // Set only by submit for the length of one recording; panels receive it so a second tap cannot
    // start another.
    var busy by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<FinanceToast?>(null) }
    // Holds the refusal message and the rerun action of a balance-low refusal until the dialog is
    // answered.
    var prompt by remember { mutableStateOf<NegativePrompt?>(null) }

    // Runs on entry and again when the shop changes; after that the context is reloaded by the
    // retry button and after each successful recording.
    LaunchedEffect(shopUuid) { loadQuickEntry(financeRepository, shopUuid, context, loadError, favorites) }

    // Correction d'une saisie du terminal : le formulaire repart de ses valeurs.
    LaunchedEffect(editLocalId) {
        // A null id, or an id with no draft left on the terminal, leaves the screen as it was.
        val draft = editLocalId?.let { financeRepository.queuedDraft(it) } ?: return@LaunchedEffect
        val request = draft.request
        val type = OpType.of(request.opType)
        // Anything but OpType.Credit selects the debit tab.
        current = if (type == OpType.Credit) QeTab.Credit else QeTab.Debit
        // The partner is rebuilt from the stored uuid, with an empty name when none was kept, and
        // toLong drops any fraction of the stored amount, e.g. 1500.75 becomes 1500. editLocalId
        // rides in the prefill so a successful save can discard this draft.
        view = QeView.Form(
            FormPrefill(
                opType = type,
                accountUuid = request.accountUuid,
                label = request.name,
                category = request.category,
                partner = Customer(request.partnerUuid, draft.partnerName ?: "", null),
                amount = request.amount.toLong(),
                reference = request.reference.orEmpty(),
                note = request.note.orEmpty(),
                editLocalId = editLocalId,
            ),
        )
    }

    // Runs one recording. A "balance_low" refusal on an account that may go negative asks first,
    // then runs the same block (same transaction id) with the negative balance allowed; any other
    // refusal is shown as is.
    fun submit(
        successMessage: String,
        negativeAllowed: Boolean,
        allowNegative: Boolean = false,
        block: suspend (allowNegative: Boolean) -> ApiResult<FinanceOperation?>,
    ) {
        // Set before launching, so the very next composition already disables the panels' buttons.
        busy = true
        scope.launch {
            when (val r = block(allowNegative)) {
                is ApiResult.Success -> {
                    // op is null for a customer invoice payment, which gives no print action; when
                    // op.queued is set the entry was kept offline and the toast says so instead of
                    // the success message.
                    val op = r.data
                    view = QeView.Home
                    toast = FinanceToast(
                        if (op?.queued != null) "Hors ligne : saisie gardée sur le terminal, envoyée au retour du réseau." else successMessage,
                        actionLabel = op?.let { "Imprimer" },
                        action = op?.let { { printOperation(it, scope, companyName, session, printerManager) { t -> toast = t } } },
                    )
                    // Reloads the context and favourites so Home reflects the new recording.
                    loadQuickEntry(financeRepository, shopUuid, context, loadError, favorites)
                }
                is ApiResult.Error ->
                    if (r.code == FinanceRepository.CodeBalanceLow && negativeAllowed && !allowNegative) {
                        // The prompt is offered at most once per recording: the rerun passes
                        // allowNegative true, so a second balance-low refusal falls to the error
                        // toast, and accounts that may not go negative get the toast directly.
                        prompt = NegativePrompt(r.message) { submit(successMessage, negativeAllowed, true, block) }
                    } else {
                        toast = FinanceToast(r.message, isError = true)
                    }
            }
            // Cleared on every outcome, including while the negative-balance dialog is open, so
            // the form stays usable if that dialog is cancelled.
            busy = false
        }
    }

    fun submitDraft(draft: FormDraft, editId: String?) {
        // One id per submitted draft, captured by the block, so a rerun after the negative prompt
        // sends the same id rather than a new one.
        val txId = UUID.randomUUID().toString()
        val invoice = draft.invoice
        when {
            // A customer invoice is paid through the sales repository with this account as the
            // only payment line. Its result is mapped to Success(null), so no print action is
            // offered, and negativeAllowed false means the prompt is never raised.
            invoice != null && draft.opType == OpType.Credit -> submit("Facture encaissée", false) {
                val payment = PaymentEntry(draft.account.uuid, draft.account.name, draft.amount.toDouble())
                when (val r = salesRepository.payInvoice(shopUuid, invoice.uuid, txId, listOf(payment))) {
                    is ApiResult.Success -> ApiResult.Success(null)
                    is ApiResult.Error -> r
                }
            }
            // A supplier invoice follows the account's negative-balance rule and passes neg
            // through, so the prompt can rerun it.
            invoice != null -> submit("Facture fournisseur réglée", draft.account.allowNegativeBalance) { neg ->
                financeRepository.payPurchaseInvoice(shopUuid, invoice.uuid, invoice.reference, txId, draft.account, draft.amount, neg, invoice.customerName)
            }
            else -> {
                // A plain operation needs a partner; without one the function returns without
                // recording or showing anything.
                val partner = draft.partner ?: return
                // discard runs only after a successful recording, so a failed correction keeps the
                // original entry on the terminal.
                submit("Opération enregistrée", draft.account.allowNegativeBalance) { neg ->
                    val r = financeRepository.record(
                        shopUuid, txId, draft.account, draft.opType, draft.amount, draft.label, draft.category, partner,
                        draft.reference, draft.note, neg, session.userFullname,
                    )
                    // The corrected entry replaces the one kept on the terminal.
                    if (r is ApiResult.Success && editId != null) financeRepository.discard(editId)
                    r
                }
            }
        }
    }

    // A favourite goes straight to the amount when its account and partner are known; otherwise
    // the form opens with what it holds.
    fun openFavorite(fav: FinanceFavorite) {
        // Null while the context is not loaded or when the favourite's account is no longer among
        // the loaded accounts; either case falls back to the form.
        val account = context.value?.accounts?.firstOrNull { it.uuid == fav.accountUuid }
        // A missing partner name becomes empty text, as in the draft correction above.
        val partner = fav.partnerUuid?.let { Customer(it, fav.partnerName ?: "", null) }
        view = if (account != null && partner != null) {
            QeView.Amount(fav, account, partner)
        } else {
            QeView.Form(FormPrefill(fav.opType, fav.accountUuid, fav.name, fav.category, partner))
        }
    }

    // Does not set busy, so a pin can be toggled during a recording; r.data tells whether the
    // favourite is now pinned.
    fun togglePin(fav: FinanceFavorite) {
        scope.launch {
            when (val r = financeRepository.togglePin(shopUuid, fav)) {
                is ApiResult.Success -> {
                    toast = FinanceToast(if (r.data) "Favori épinglé" else "Favori retiré des épinglés")
                    // Only the favourites are reloaded; the rest of the context stays as it is.
                    reloadFavorites(financeRepository, shopUuid, favorites)
                }
                is ApiResult.Error -> toast = FinanceToast(r.message, isError = true)
            }
        }
    }

    // Read once per composition; every branch below works on this snapshot.
    val ctx = context.value
    Box(modifier = modifier.fillMaxSize().background(ZbPageBackground)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.linearGradient(listOf(ZbGreenDark, ZbGreenMid)))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back leaves a sub-view first, then the screen.
                Surface(
                    onClick = { if (view == QeView.Home) onBack() else view = QeView.Home },
                    modifier = Modifier.size(34.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = Color.White.copy(alpha = 0.16f),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("‹", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Text("Saisie rapide", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The offline prefix goes before the cashier's name only while the server is
                    // unreachable.
                    Text(
                        (if (online) "" else "Hors ligne · ") + session.userFullname,
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                Surface(onClick = onOpenOperations, shape = RoundedCornerShape(20.dp), color = Color.White) {
                    Text(
                        "Opérations",
                        color = ZbGreenDark,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }

            // While the context loads perms is null and the != false tests let every tab show; a
            // tab disappears only when its permission is explicitly false.
            val perms = ctx?.permissions
            val tabs = QeTab.entries.filter {
                when (it) {
                    QeTab.Wallet -> perms?.canUseWallets != false
                    QeTab.Transfer -> perms?.canTransfer != false
                    else -> perms?.canRecord != false
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Choosing a tab, even the current one, drops any sub-view and returns to Home.
                tabs.forEach { t ->
                    ToggleChip("${t.icon} ${t.label}", t == current, t.color, Modifier.weight(1f)) {
                        current = t
                        view = QeView.Home
                    }
                }
            }

            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                when {
                    // The load error shows only while no context is held; once a context exists,
                    // the panels render instead.
                    ctx == null && loadError.value != null -> {
                        Text(loadError.value!!, color = ZbDangerDark, modifier = Modifier.padding(vertical = 16.dp))
                        SecondaryButton("Réessayer") {
                            scope.launch { loadQuickEntry(financeRepository, shopUuid, context, loadError, favorites) }
                        }
                    }
                    ctx == null -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                    else -> when (val v = view) {
                        QeView.Home -> when (current) {
                            QeTab.Credit, QeTab.Debit -> {
                                // The credit and debit tabs share one panel, told the direction
                                // through type.
                                val type = if (current == QeTab.Credit) OpType.Credit else OpType.Debit
                                FavoritesPanel(
                                    type,
                                    favorites.value.of(type),
                                    onFavorite = ::openFavorite,
                                    onPin = ::togglePin,
                                    onNew = { view = QeView.Form(FormPrefill(type)) },
                                )
                            }
                            QeTab.Wallet -> WalletListPanel(ctx.wallets) { view = QeView.WalletActions(it) }
                            QeTab.Transfer -> TransferHomePanel(
                                ctx.transferFavorites,
                                onFavorite = { view = QeView.TransferForm(it.srcUuid, it.dstUuid, it.lastAmount.toLong()) },
                                onNew = { view = QeView.TransferForm(null, null, null) },
                            )
                        }
                        is QeView.Form -> key(v) {
                            OperationFormPanel(
                                prefill = v.prefill,
                                accounts = ctx.accounts.filter { it.canRecord },
                                canPaySupplierInvoices = ctx.permissions.canPaySupplierInvoices,
                                shopUuid = shopUuid,
                                online = online,
                                financeRepository = financeRepository,
                                salesRepository = salesRepository,
                                busy = busy,
                                onCancel = { view = QeView.Home },
                                onSubmit = { submitDraft(it, v.prefill.editLocalId) },
                            )
                        }
                        is QeView.Amount -> FavoriteAmountPanel(v, busy, onCancel = { view = QeView.Home }) { amount ->
                            val fav = v.favorite
                            // A new id is made on each tap of the amount button; a rerun from the
                            // negative prompt reuses it.
                            val txId = UUID.randomUUID().toString()
                            submit("Opération enregistrée", v.account.allowNegativeBalance) { neg ->
                                financeRepository.record(
                                    shopUuid, txId, v.account, fav.opType, amount, fav.name, fav.category, v.partner,
                                    null, null, neg, session.userFullname,
                                )
                            }
                        }
                        is QeView.TransferForm -> TransferFormPanel(
                            accounts = ctx.accounts,
                            destinations = ctx.destinations,
                            initialSourceUuid = v.srcUuid,
                            initialDestinationUuid = v.dstUuid,
                            lastAmount = v.lastAmount,
                            busy = busy,
                            onCancel = { view = QeView.Home },
                        ) { source, destinationUuid, amount, note ->
                            val destination = ctx.destinations.firstOrNull { it.uuid == destinationUuid }
                            val txId = UUID.randomUUID().toString()
                            // A destination uuid not found among the loaded destinations ends the
                            // tap silently: nothing is recorded, no toast shows and busy is never
                            // set.
                            if (destination != null) {
                                // Transfers and wallet movements pass negativeAllowed false, so a
                                // balance-low refusal always shows as an error toast.
                                submit("Transfert enregistré", false) {
                                    financeRepository.transfer(shopUuid, txId, source, destination, amount, note)
                                }
                            }
                        }
                        is QeView.WalletActions -> WalletActionsPanel(v.wallet) { view = QeView.WalletForm(v.wallet, it) }
                        is QeView.WalletForm -> WalletFormPanel(
                            wallet = v.wallet,
                            scenario = v.scenario,
                            accounts = ctx.accounts,
                            busy = busy,
                            onCancel = { view = QeView.WalletActions(v.wallet) },
                        ) { account, amount, note ->
                            val txId = UUID.randomUUID().toString()
                            submit("Mouvement enregistré", false) {
                                financeRepository.walletMovement(shopUuid, txId, v.wallet, v.scenario, account, amount, note)
                            }
                        }
                    }
                }
                // Keep the last row clear of the floating toast.
                Spacer(Modifier.height(60.dp))
            }
        }

        // The dismiss callback clears the toast only if it is still the one shown, so a late
        // dismissal of an old toast cannot hide a newer one.
        toast?.let { t ->
            FinanceToastBar(t, { if (toast == t) toast = null }, Modifier.align(Alignment.BottomCenter))
        }

        // Confirming clears the prompt before rerunning, so the dialog closes as the new recording
        // starts.
        prompt?.let { p ->
            AlertDialog(
                onDismissRequest = { prompt = null },
                title = { Text("Solde insuffisant") },
                text = { Text("${p.message}\nLe compte peut passer en négatif : enregistrer quand même ?") },
                confirmButton = { TextButton(onClick = { prompt = null; p.retry() }) { Text("Enregistrer quand même") } },
                dismissButton = { TextButton(onClick = { prompt = null }) { Text("Annuler") } },
            )
        }
    }
}

/** Favoris du sens choisi (épinglés d'abord, tels que le serveur les range) et nouvelle saisie. */
@Composable
private fun FavoritesPanel(
    opType: OpType,
    favorites: List<FinanceFavorite>,
    onFavorite: (FinanceFavorite) -> Unit,
    onPin: (FinanceFavorite) -> Unit,
    onNew: () -> Unit,
) {
    val credit = opType == OpType.Credit
    // The new-entry card takes the direction colour; its tap opens an empty form for this
    // direction.
    QeCard(onClick = onNew, color = directionColor(opType)) {
        Text(
            "${directionArrow(opType)} " + if (credit) "Nouvelle recette" else "Nouvelle dépense",
            color = directionColor(opType),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(14.dp),
        )
    }
    Eyebrow(if (credit) "Recettes habituelles" else "Dépenses habituelles")
    // With no favourites only the notice shows under the heading; the new-entry card above stays.
    if (favorites.isEmpty()) EmptyNotice("Vos opérations habituelles apparaîtront ici.")
    favorites.forEach { fav ->
        QeCard(onClick = { onFavorite(fav) }) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(fav.name, color = ZbText, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Null account and partner names are left out, so a favourite with neither
                    // gets an empty line.
                    Text(
                        listOfNotNull(fav.accountName, fav.partnerName).joinToString(" · "),
                        color = ZbTextMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
                    )
                    // The frequency pill appears only when the favourite carries a count, e.g. 7
                    // reads "Fréquent · 7×".
                    fav.count?.let { StatusPill("Fréquent · $it×", PillKind.Warning) }
                }
                // The pin button takes its own click, apart from the card's, and its content
                // description follows the pinned state for screen readers.
                TextButton(
                    onClick = { onPin(fav) },
                    modifier = Modifier.semantics { contentDescription = if (fav.pinned) "Désépingler" else "Épingler" },
                ) {
                    Text(if (fav.pinned) "★" else "☆", color = ZbAccent, fontSize = 20.sp)
                }
            }
        }
    }
}

/** Montant d'un favori dont le compte et le contact sont connus. */
@Composable
private fun FavoriteAmountPanel(view: QeView.Amount, busy: Boolean, onCancel: () -> Unit, onSubmit: (Long) -> Unit) {
    // A fresh amount state per favourite view, so opening another favourite starts the amount over
    // instead of keeping the last one typed.
    val amount = remember(view) { AmountState() }
    val type = view.favorite.opType
    QeCard(color = directionColor(type)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(view.favorite.name, color = ZbText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("${view.account.name} · ${view.partner.fullname}", color = ZbTextMuted, fontSize = 12.sp)
        }
    }
    AmountEntry(amount)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SecondaryButton("Retour", onClick = onCancel)
        // The label joins the direction's verb, formatAmount of the current value and FCFA, e.g. a
        // credit of 2500 reads "Encaisser", the formatted 2500, then FCFA; the button stays
        // disabled until the amount is above zero.
        ActionButton(
            text = (if (type == OpType.Credit) "Encaisser" else "Décaisser") + " ${formatAmount(amount.value)} FCFA",
            color = directionColor(type),
            modifier = Modifier.weight(1f),
            enabled = amount.value > 0,
            busy = busy,
            onClick = { onSubmit(amount.value) },
        )
    }
}
