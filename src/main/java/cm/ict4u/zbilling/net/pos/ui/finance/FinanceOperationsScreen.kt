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
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.offline.NetworkStatus
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.SessionOperations
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.zbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.zbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.zbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.zbGreenMid
import cm.ict4u.zbilling.net.pos.ui.theme.zbPageBackground
import kotlinx.coroutines.launch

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
    val scope = rememberCoroutineScope()
    val shopUuid = session.shop.uuid
    // When the shop has no project name, its plain name is used on printed tickets.
    val shopName = session.shop.projectName ?: session.shop.name

    val networkOk by NetworkStatus.serverReachable.collectAsState()
    // remember(shopUuid) keeps one flow per shop, so recomposition does not restart collection.
    // Until the first emission the queue reads as empty and the terminal section stays hidden.
    val queue by remember(shopUuid) { financeRepository.unsentOperations(shopUuid) }
        .collectAsState(initial = emptyList())
    // This starts as true, so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var noSession by remember { mutableStateOf(false) }
    var data by remember { mutableStateOf<SessionOperations?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Saved operation shown in the detail sheet.
    var shown by remember { mutableStateOf<FinanceOperation?>(null) }

    var toast by remember { mutableStateOf<FinanceToast?>(null) }
    // Queued operation held back from deletion, pending a confirmation dialog.
    var pendingDelete by remember { mutableStateOf<FinanceOperation?>(null) }

    // Reload the session operations when the shop, connectivity or queue size changes.
    LaunchedEffect(shopUuid, networkOk, queue.size) {
        // data is kept while reloading, so the previous content stays on screen. The spinner shows
        // only when there is nothing to display yet.
        loading = true
        error = null
        financeRepository.loadSessionOperations(shopUuid)
            .onSuccess { result ->
                noSession = result == null
                data = result
            }
            .onFailure { e ->
                error = e.message?.takeIf { it.isNotBlank() } ?: "Impossible de charger les opérations."
            }
        // This runs after both outcomes, so the spinner never stays up after a failure.
        loading = false
    }

    // A Box is used so that the toast, the detail sheet and the delete dialog draw over the
    // scrolling content.
    Box(modifier = modifier.fillMaxSize().background(zbPageBackground), contentAlignment = Alignment.TopStart) {
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // App bar: back button, title, and the "+" button that opens the new-operation sheet.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.linearGradient(listOf(zbGreenDark, zbGreenMid)))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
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
                Surface(onClick = onNewOperation, shape = RoundedCornerShape(20.dp), color = Color.White) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("+", color = zbGreenDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(5.dp))
                        Text("Nouvelle", color = zbGreenDark, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Session totals card.
                data?.let { sessionOps ->
                    if (!noSession) {
                        // The queued count is passed in because those operations are not yet part
                        // of the server totals.
                        TotalsCard(sessionOps, queue.size)
                        // When fromServer is false, the totals come from the last connection
                        // rather than a live server read.
                        if (!sessionOps.fromServer) {
                            Text(
                                "Hors ligne : chiffres de la dernière connexion.",
                                modifier = Modifier.padding(bottom = 10.dp),
                                color = zbAccent,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }

                // Operations queued on this terminal but not yet on the server.
                if (queue.isNotEmpty()) {
                    Eyebrow("Sur le terminal (${queue.size})")
                    queue.forEach { op ->
                        QueuedRow(
                            op,
                            { printOperation(op, scope, shopName, session, printerManager) { toast = it } },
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
                    // The order of these branches matters. "No session" wins over a load error,
                    // and an error is shown only when no earlier data exists to fall back on.
                    loading && data == null -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                    noSession -> EmptyNotice(
                        "Aucune session de caisse ouverte. Les opérations se saisissent pendant une session : ouvrez-la depuis l'écran de vente ou la Caisse Express.",
                    )
                    error != null && data == null -> Text(error!!, color = zbDangerDark, modifier = Modifier.padding(vertical = 20.dp))
                    data != null -> {
                        // A delegated state property cannot be smart-cast. The data != null branch
                        // above guarantees this value is non-null.
                        val sessionOps = data!!
                        Eyebrow("Enregistrées (${sessionOps.operations.size})")
                        if (sessionOps.operations.isEmpty()) {
                            EmptyNotice("Aucune opération dans cette session.")
                        }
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

        // Printing from the detail sheet reports its result through the same toast as printing
        // from queued rows.
        shown?.let { op ->
            OperationDetailSheet(
                op,
                { printOperation(op, scope, shopName, session, printerManager) { toast = it } },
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
                        op.localId?.let { scope.launch { financeRepository.deleteQueued(it) } }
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
