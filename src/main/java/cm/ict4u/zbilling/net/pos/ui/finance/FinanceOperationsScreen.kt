/*
 * Shows the cash operations of the open till session for the current shop and lets the user act on
 * them. The screen keeps three sources in step: the saved operations loaded through
 * loadSessionOperations, the flow of operations still queued on the terminal, and the
 * server-reachability flag. A change in the shop, the reachability flag or the queue size triggers
 * a reload. Saved rows open a detail sheet that is refreshed from the server. Queued rows can be
 * printed, resent, edited or deleted. The top-level helpers at the end build and print the cash
 * voucher and put a queued operation back in the send queue, and they report back through a
 * FinanceToast callback.
 */
package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.OperationKind
import cm.ict4u.zbilling.net.pos.domain.model.QueuedStatus
import cm.ict4u.zbilling.net.pos.domain.model.SessionOperations
import cm.ict4u.zbilling.net.pos.hardware.printer.CashVoucherReceipt
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.ZbPageBackground
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless toward its callers. Navigation goes out through onBack and onNewOperation, and
 * onEditQueued receives the queued operation's localId.
 */
@Composable
fun FinanceOperationsScreen(
    session: AuthSession,
    financeRepository: FinanceRepository,
    offlineSalesRepository: OfflineSalesRepository,
    printerManager: PrinterManager,
    onNewOperation: () -> Unit,
    onEditQueued: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All launched work goes into this one scope: printing, resending and deleting. Because the
    // scope belongs to the screen rather than to the sheet or the dialog, closing either of them
    // does not cancel that work.
    val scope = rememberCoroutineScope()
    val shopUuid = session.shop.uuid
    // The voucher header uses the shop's projectName and falls back to the shop name when
    // projectName is null.
    val companyName = session.shop.projectName ?: session.shop.name

    // Later checks test this value with `!= true`, so any value other than true counts as offline
    // when a queued operation is resent.
    val networkOk by NetworkStatus.serverReachable.collectAsState()
    // The flow is remembered per shopUuid, so recomposition does not create a new flow. Until its
    // first emission the queue reads as empty, which means no queued rows show and the
    // pending-entries note stays hidden.
    val queue by remember(shopUuid) { financeRepository.unsentOperations(shopUuid) }
        .collectAsState(initial = emptyList())
    // Starts as true so the spinner appears before the first load completes.
    var loading by remember { mutableStateOf(true) }
    var noSession by remember { mutableStateOf(false) }
    // Holds the last successful load. A later failure does not clear it, so the old list stays on
    // screen and the error text stays hidden.
    var data by remember { mutableStateOf<SessionOperations?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Saved operation shown in the detail sheet.
    var shown by remember { mutableStateOf<FinanceOperation?>(null) }

    // Only one toast exists at a time, and a newer result replaces it.
    var toast by remember { mutableStateOf<FinanceToast?>(null) }
    // Queued operation held back from deletion, pending a confirmation dialog.
    var pendingDelete by remember { mutableStateOf<FinanceOperation?>(null) }

    // Reload the session operations when the shop, connectivity or queue size changes.
    LaunchedEffect(shopUuid, networkOk, queue.size) {
        // The error is reset on each reload, but data is kept. The spinner therefore shows only
        // when nothing has loaded yet, not on every reconnection or queue change.
        loading = true
        error = null
        // A no-session answer comes back as success(null), so noSession becomes true and data
        // becomes null together. Any other error leaves both fields as they were.
        financeRepository.loadSessionOperations(shopUuid)
            .onSuccess { result ->
                noSession = result == null
                data = result
            }
            .onFailure { e ->
                error = e.message?.takeIf { it.isNotBlank() } ?: "Impossible de charger les opérations."
            }
        // Runs after either branch. If a key changes mid-load, this coroutine is cancelled and the
        // next run sets loading back to true itself.
        loading = false
    }

    // The Box lets the toast, the detail sheet and the delete dialog be layered over the scrolling
    // content.
    Box(modifier = modifier.fillMaxSize().background(ZbPageBackground), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // App bar: back button, title, and the "+" button that opens the new-operation sheet.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.linearGradient(listOf(ZbGreenDark, ZbGreenMid)))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 34 dp back button that calls onBack and has no other effect.
                Surface(
                    onClick = onBack,
                    modifier = Modifier.size(34.dp),
                    shape = RoundedCornerShape(9.dp),
                    color = Color.White.copy(alpha = 0.16f),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("‹", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Column(
                    modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Opérations de caisse", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Session en cours · ${session.userFullname}",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                // Starts a new operation through the caller; this screen keeps no state for it.
                Surface(onClick = onNewOperation, shape = RoundedCornerShape(20.dp), color = Color.White) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("+", color = ZbGreenDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(5.dp))
                        Text("Nouvelle", color = ZbGreenDark, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                }
            }

            // verticalScroll comes before padding, so the 16 dp padding scrolls together with the
            // content.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Session totals card.
                data?.let { sessionOps ->
                    if (!noSession) {
                        // The queue size is passed so the card can warn that entries still on the
                        // terminal are not in these totals.
                        TotalsCard(sessionOps, queue.size)
                        // When fromServer is false the totals come from the last connection, and
                        // the note below tells the user so.
                        if (!sessionOps.fromServer) {
                            Text(
                                "Hors ligne : chiffres de la dernière connexion.",
                                modifier = Modifier.padding(bottom = 10.dp),
                                color = ZbAccent,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                // Operations queued on this terminal but not yet on the server.
                if (queue.isNotEmpty()) {
                    // The header shows the live queue count. For example, two unsent operations
                    // give "Sur le terminal (2)".
                    Eyebrow("Sur le terminal (${queue.size})")
                    // Each row captures its own op. A resend treats any reachability value other
                    // than true as offline. The row's confirmed flag becomes allowNegative. Edit
                    // does nothing when localId is null. Delete only records pendingDelete, which
                    // opens the confirmation dialog. The negative-balance check is enabled only
                    // for rows that carry a lastError.
                    queue.forEach { op ->
                        QueuedRow(
                            op,
                            { printOperation(op, scope, companyName, session, printerManager) { toast = it } },
                            { confirmed ->
                                submitQueued(op, scope, financeRepository, offlineSalesRepository, shopUuid, networkOk != true, confirmed) { toast = it }
                            },
                            { op.localId?.let(onEditQueued) },
                            { pendingDelete = op },
                            op.lastError != null,
                            financeRepository,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                }

                when {
                    // Branch order matters. The spinner shows only before the first data, and the
                    // no-session notice takes priority. An error shows only when no earlier data
                    // exists; otherwise the last good list keeps showing.
                    loading && data == null -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                    noSession -> EmptyNotice(
                        "Aucune session de caisse ouverte. Les opérations se saisissent pendant une session : ouvrez-la depuis l'écran de vente ou la Caisse Express.",
                    )
                    error != null && data == null -> Text(error!!, color = ZbDangerDark, modifier = Modifier.padding(vertical = 20.dp))
                    data != null -> {
                        // data is a delegated var and cannot be smart-cast, so it is read once
                        // into a local.
                        val sessionOps = data!!
                        // The count shows even when it is zero, and the empty notice then appears
                        // below it.
                        Eyebrow("Enregistrées (${sessionOps.operations.size})")
                        if (sessionOps.operations.isEmpty()) {
                            EmptyNotice("Aucune opération dans cette session.")
                        }
                        // A tap only sets shown. The detail sheet and its server refresh both
                        // follow from that state.
                        sessionOps.operations.forEach { op ->
                            OperationRow(op, { shown = op })
                        }
                    }
                }
                // Keep the last row clear of the floating toast.
                Spacer(Modifier.height(60.dp))
            }
        }

        // Floating toast, dismissed on tap.
        toast?.let { t ->
            FinanceToastBar(t, { if (toast == t) toast = null }, Modifier.align(Alignment.BottomCenter))
        }

        // The full detail is read from the server; the list row stands in meanwhile.
        LaunchedEffect(shown?.uuid) {
            // Keyed on the uuid, so replacing shown with the fetched detail for the same uuid does
            // not restart the fetch. Any result other than Success leaves the list row's data in
            // the sheet.
            val uuid = shown?.uuid ?: return@LaunchedEffect
            (financeRepository.operationDetail(shopUuid, uuid) as? ApiResult.Success)?.let { shown = it.data }
        }
        // The sheet stays open while shown is non-null, and dismissing it sets shown back to null.
        shown?.let { op ->
            OperationDetailSheet(
                op,
                { printOperation(op, scope, companyName, session, printerManager) { toast = it } },
                { shown = null },
            )
        }

        // Confirm deleting a queued operation: it was never sent, so removing it
        // from the device is the whole delete.
        pendingDelete?.let { op ->
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch { discardOperation(op, financeRepository) }
                        pendingDelete = null
                    }) { Text("Supprimer") }
                },
                dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Annuler") } },
                title = { Text("Supprimer cette opération ?") },
                text = {
                    Text(
                        "« ${op.name} » · ${formatAmount(op.amount)} FCFA. " +
                            "Elle n'a jamais été enregistrée par le serveur et disparaîtra du terminal.",
                    )
                },
            )
        }
    }
}

/**
 * Wraps the shared totals content in a titled card. TotalsCardContent is internal and can also be
 * used without this frame.
 */
@Composable
private fun TotalsCard(data: SessionOperations, unsentCount: Int) {
    QeCard {
        QeSectionTitle("Totaux de caisse")
        TotalsCardContent(data, unsentCount)
    }
}

// Content of the totals card: income, expense and net cells, plus transfer cells when any exist.
@Composable
internal fun TotalsCardContent(operations: SessionOperations, pendingEntries: Int) {
    // Lays out the first row of three equal-weight cells, then an optional transfer row and an
    // optional pending note.
    Column(modifier = Modifier.padding(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            TotalCell("Entrées", operations.income, directionColor(OpType.Credit), Modifier.weight(1f))
            TotalCell("Sorties", operations.expenses, directionColor(OpType.Debit), Modifier.weight(1f))
            // Net is income minus expenses, and transfers are left out. For example, income 50000
            // and expenses 12500 give a net of 37500.
            TotalCell("Net", operations.income - operations.expenses, ZbText, Modifier.weight(1f))
        }
        // The transfer row appears only when either transfer total is positive. When both are
        // zero, the card shows just the three cells.
        if (operations.transfersOut > 0 || operations.transfersIn > 0) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 10.dp),
                color = ZbBorder,
            )
            Row(modifier = Modifier.fillMaxWidth()) {
                TotalCell("Transferts envoyés", operations.transfersOut, ZbAccent, Modifier.weight(1f))
                TotalCell("Transferts reçus", operations.transfersIn, ZbAccent, Modifier.weight(1f))
            }
        }
        // Entries made on the terminal that the totals do not include yet
        if (pendingEntries > 0) {
            // The French agreement follows the count. With 1 the note reads "1 saisie du terminal
            // n'y figure pas encore." With 3 it reads "3 saisies … n'y figurent pas encore."
            Text(
                text = "$pendingEntries saisie${if (pendingEntries > 1) "s" else ""} du terminal n'y figure${if (pendingEntries > 1) "nt" else ""} pas encore.",
                color = ZbAccent,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

/**
 * Shows a small uppercase muted label above the amount, which is formatted by formatAmount in the
 * monospace font and in the caller's color.
 */
@Composable
private fun TotalCell(label: String, value: Double, color: Color, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(
            label.uppercase(),
            color = ZbTextMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
        Text(
            formatAmount(value),
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = SpaceMono,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * Without a name, rows, sheet titles and vouchers all use this label. The when has no else branch,
 * so every new OperationKind needs a label here before this will compile. An invoice payment is
 * labelled by direction: Credit gives "Règlement de facture", and any other opType gives "Facture
 * fournisseur".
 */
private fun kindLabel(op: FinanceOperation): String = when (op.kind) {
    OperationKind.Income      -> "Encaissement"
    OperationKind.Expense     -> "Dépense"
    OperationKind.TransferOut -> "Transfert envoyé"
    OperationKind.TransferIn  -> "Transfert reçu"
    OperationKind.Wallet      -> "Portefeuille"
    OperationKind.InvoicePayment -> if (op.opType == OpType.Credit) "Règlement de facture" else "Facture fournisseur"
}

/**
 * Shows a saved operation as a tappable card with the arrow, name, sub-line, optional pill and
 * signed amount. The whole card calls onClick.
 */
@Composable
private fun OperationRow(operation: FinanceOperation, onClick: () -> Unit) {
    QeCard(onClick = onClick) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Direction arrow
            Text(
                text = directionArrow(operation.opType),
                color = directionColor(operation.opType),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(end = 10.dp)
            )
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to the kind label, so the row title is never empty.
                Text(
                    operation.name.ifBlank { kindLabel(operation) },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = ZbText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Sub-line: time · counterpart/partner · account
                val sub = listOfNotNull(
                    frTime(operation.date).takeIf { it.isNotEmpty() },
                    operation.counterpartName ?: operation.partnerName,
                    operation.accountName
                ).joinToString(" · ")
                // The sub-line drops any null part and an empty time, then joins the rest with " ·
                // ". The counterpart name comes before the partner name. An operation with no
                // time, no names and no account gets an empty line.
                Text(sub,
                    fontSize = 11.sp,
                    color = ZbTextMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The pill appears only for operations the server still holds for validation.
                if (operation.awaitingValidation) {
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                        StatusPill("En attente de validation", PillKind.Warning)
                    }
                }
            }
            // Credit gets "+" and every other opType gets "−", the minus sign rather than a
            // hyphen. Color and arrow follow the same opType.
            Text(
                (if (operation.opType == OpType.Credit) "+" else "−") +
                        formatAmount(operation.amount),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SpaceMono,
                color = directionColor(operation.opType)
            )
        }
    }
}

/**
 * One queued finance operation: name, details, signed amount and status pill, followed by the
 * retry/edit/delete actions for a rejected operation or the receipt action otherwise. The row
 * reports user actions through the callbacks and only reads the repository to look up the error
 * code.
 */
@Composable
private fun QueuedRow(
    op: FinanceOperation,
    onPrint: () -> Unit,
    onResend: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    canAllowNegative: Boolean,
    financeRepository: FinanceRepository,
) {
    // A row refused by the server is what asks for a decision first; it drives the pill, the
    // error text and the action set below.
    val rejected = op.queued == QueuedStatus.Rejected
    // True when the queued operation was refused with the "balance_low" error code.
    var balanceLow by remember(op.localId, op.lastError) { mutableStateOf(false) }
    // Uses the same keys as the remembered state, so a new error resets the flag before the
    // lookup. The code is looked up only for rejected rows that allow the negative retry. A null
    // localId gives a null code, which leaves the flag false.
    LaunchedEffect(op.localId, op.lastError) {
        if (!rejected || !canAllowNegative) { balanceLow = false; return@LaunchedEffect }
        val code = op.localId?.let { financeRepository.queuedErrorCode(it) }
        balanceLow = (code == FinanceRepository.CodeBalanceLow)
    }

    // The card takes the danger color when the server refused the operation and the accent color
    // while it is only waiting to be sent.
    QeCard(color = if (rejected) ZbDangerDark else ZbAccent) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = op.name,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = ZbText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Unlike a saved row, this line starts with the offline reference and uses only
                // the partner name, never the counterpart.
                Text(
                    text = listOfNotNull(
                        op.offlineReference,
                        frTime(op.date),
                        op.partnerName,
                        op.accountName,
                    ).joinToString(" · "),
                    fontSize = 11.sp,
                    color = ZbTextMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = (if (op.opType == OpType.Credit) "+" else "−") + formatAmount(op.amount),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = SpaceMono,
                color = directionColor(op.opType),
            )
        }
        // There are exactly two states here. A refusal gets an error pill, and anything else is
        // shown as waiting to be sent.
        Row(modifier = Modifier.padding(top = 6.dp)) {
            StatusPill(
                text = if (rejected) "Refusée par le serveur" else "À envoyer",
                kind = if (rejected) PillKind.Error else PillKind.Warning,
            )
        }
        // A refused row shows the server's message and the correction actions instead of the print
        // action.
        if (rejected) {
            op.lastError?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = ZbDangerDark,
                    fontSize = 12.sp,
                )
            }
            // Avertissement « Solde insuffisant » : ligne rejetée pour solde trop bas
            // alors que le dépassement est autorisé.
            if (canAllowNegative && balanceLow) {
                // The insufficient-balance warning appears only after the error-code lookup found
                // the low-balance code.
                Text(
                    "Solde insuffisant — votre caisse n'a pas suffisamment d'argent.",
                    modifier = Modifier.padding(top = 4.dp),
                    color = ZbDangerDark,
                    fontSize = 11.sp,
                )
            }
            // The actions appear in a fixed order: resend, correct, then delete. Delete is drawn
            // in the danger style.
            Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The negative-balance retry passes true so the caller can take the path that
                // allows a negative balance; false asks for a plain resend.
                if (balanceLow) {
                    // balanceLow can only be true for a rejected row whose negative retry is
                    // allowed, so this button never replaces the plain resend anywhere else.
                    SmallAction("Autoriser le négatif et renvoyer", onClick = { onResend(true) })
                } else {
                    SmallAction("Renvoyer", onClick = { onResend(false) })
                }
                SmallAction("Corriger", onClick = onEdit)
                SmallAction("Supprimer", onClick = onDelete, danger = true)
            }
        } else {
            // An operation still waiting can already print its receipt, which carries a
            // provisional number.
            Row(modifier = Modifier.padding(top = 6.dp)) {
                SmallAction("Imprimer le reçu", onClick = onPrint)
            }
        }
    }
    }
}

/**
 * danger switches both the text color and a 40% alpha border to the danger color; otherwise it
 * uses green text on a neutral border.
 */
@Composable
private fun SmallAction(label: String, danger: Boolean = false, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = Color.White,
        border = BorderStroke(1.dp, if (danger) ZbDangerDark.copy(alpha = 0.4f) else ZbBorder)
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = if (danger) ZbDangerDark else ZbGreenDark
        )
    }
}

// ─── Detail sheet ─────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OperationDetailSheet(
    operation: FinanceOperation,
    onPrint: () -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open at full height in a single step.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            // The title is always the kind label, even when the operation has a name, because the
            // name is listed below as "Libellé".
            SheetTitle(kindLabel(operation), onDismiss)
            Text(
                (if (operation.opType == OpType.Credit) "+" else "−") +
                        formatAmount(operation.amount) + " FCFA",
                fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceMono,
                color = directionColor(operation.opType)
            )
            if (operation.awaitingValidation) {
                Row(Modifier.padding(top = 6.dp)) {
                    StatusPill("En attente de validation", PillKind.Warning)
                }
            }
            Spacer(Modifier.height(12.dp))
            DetailLine("Libellé", operation.name)
            // Without a server number, the offline reference is shown instead.
            DetailLine("N° de pièce", operation.number ?: operation.offlineReference)
            DetailLine("Date", frDateTime(operation.date))
            DetailLine("Compte", operation.accountName)
            // The counterpart label follows the kind: "Vers" for transfers sent, "Depuis" for
            // transfers received, and "Contact" otherwise.
            DetailLine(
                when (operation.kind) {
                    OperationKind.TransferOut -> "Vers"
                    OperationKind.TransferIn -> "Depuis"
                    else -> "Contact"
                },
                operation.counterpartName ?: operation.partnerName
            )
            // DetailLine skips null or blank values, so the sheet lists only the fields the
            // operation actually has.
            DetailLine("Catégorie", operation.category)
            DetailLine("Facture", operation.invoiceReference)
            DetailLine("Note", operation.note)
            DetailLine("Saisie par", operation.createdBy)

            ActionButton("Imprimer le reçu", ZbGreenMid,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                // Printing runs in the screen's scope, so dismissing the sheet right away does not
                // cancel it.
                onPrint(); onDismiss()
            }
        }
    }
}

// A labelled detail row that is skipped when its value is missing or blank.

@Composable private fun DetailLine(label: String, value: String?) { if (value.isNullOrBlank()) return; Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(text = label, modifier = Modifier.weight(0.4f), color = ZbTextMuted, fontSize = 12.sp); Text(text = value, modifier = Modifier.weight(0.6f), color = ZbText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) } }

/**
 * Opérations de la caisse ouverte ; le code « no_open_session » donne un succès vide (aucune
 * session), toute autre erreur un échec portant son message.
 */
suspend fun FinanceRepository.loadSessionOperations(shopUuid: String): Result<SessionOperations?> =
    when (val result = sessionOperations(shopUuid)) {
        is ApiResult.Success -> Result.success(result.data)
        is ApiResult.Error ->
            if (result.code == FinanceRepository.CodeNoSession) Result.success(null)
            else Result.failure(Exception(result.message))
    }

/** Bon de caisse imprimable d'une opération. */
fun voucherOf(op: FinanceOperation, companyName: String, shopName: String, operatorName: String?) =
    CashVoucherReceipt(
        companyName = companyName,
        shopName = shopName,
        operatorName = operatorName,
        operatorLogin = null,
        title = if (op.opType == OpType.Credit) "BON D'ENCAISSEMENT" else "BON DE DÉCAISSEMENT",
        // Without a server number the offline reference is printed, marked provisional.
        number = op.number ?: op.offlineReference,
        provisional = op.number == null && op.offlineReference != null,
        dateLabel = frDateTime(op.date) ?: "",
        accountName = op.accountName,
        partnerLabel = when (op.kind) {
            // Transfers are labelled by direction, and other kinds by money flow: "Payeur" for a
            // Credit, "Bénéficiaire" for anything else. When there is no number but there is an
            // offline reference, the voucher prints that reference and marks it provisional. When
            // both are null, it prints no number and is not marked provisional.
            OperationKind.TransferOut -> "Vers"
            OperationKind.TransferIn -> "Depuis"
            else -> if (op.opType == OpType.Credit) "Payeur" else "Bénéficiaire"
        },
        partnerName = op.counterpartName ?: op.partnerName,
        label = op.name.ifBlank { kindLabel(op) },
        category = op.category,
        invoiceReference = op.invoiceReference,
        amount = op.amount,
        awaitingValidation = op.awaitingValidation,
        note = op.note,
    )

/** Imprime le bon de caisse de l'opération sur l'imprimante courante. */
fun printOperation(
    op: FinanceOperation,
    scope: CoroutineScope,
    companyName: String,
    session: AuthSession,
    printerManager: PrinterManager,
    onToast: (FinanceToast) -> Unit,
) {
    // The voucher is built from the shop name and the user's full name, with no operator login.
    // The outcome is always reported as a toast, whether it succeeds or fails.
    scope.launch {
        // The formatter turns the voucher into raw text, which is sent unchanged to whatever
        // printer is current when this coroutine runs.
        val raw = ReceiptFormatter.cashVoucher(
            voucherOf(
                op,
                companyName,
                session.shop.name,
                session.userFullname,
            ),
        )
        // Each result replaces the current toast. The toast overlay only clears it on dismiss
        // if it is still the one shown, so closing an older toast never hides a newer one.
        onToast(
            when (val r = printerManager.currentPrinter().printText(raw)) {
                is PrinterResult.Success -> FinanceToast("Reçu envoyé à l'imprimante")
                is PrinterResult.Failure -> FinanceToast("Échec d'impression : ${r.message}", isError = true)
            },
        )
    }
}

/** Remet une opération locale dans la file d'envoi ; synchronise tout de suite si le réseau est là. */
fun submitQueued(
    op: FinanceOperation,
    scope: CoroutineScope,
    financeRepository: FinanceRepository,
    offlineSalesRepository: OfflineSalesRepository,
    shopUuid: String,
    offline: Boolean,
    allowNegative: Boolean,
    onToast: (FinanceToast) -> Unit,
) {
    // An operation without a localId is not queued on the terminal. In that case the function
    // returns before launching anything, and no toast appears.
    val id = op.localId ?: return
    scope.launch {
        // The operation is requeued first, so that the sync below can pick it up. allowNegative is
        // true only when the row's negative-balance retry was chosen.
        financeRepository.retry(id, allowNegative)
        onToast(FinanceToast(if (!offline) "Renvoi en cours…" else "Sera renvoyée au retour du réseau"))
        // When offline, no sync starts here, and the requeued operation waits for a later sync.
        if (!offline) offlineSalesRepository.sync(shopUuid)
    }
}
