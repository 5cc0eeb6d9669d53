package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cm.ict4u.zbilling.net.pos.data.network.NetworkMonitor
import cm.ict4u.zbilling.net.pos.data.repository.ApiResult
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.data.repository.OfflineSalesRepository
import cm.ict4u.zbilling.net.pos.data.repository.SettingsRepository
import cm.ict4u.zbilling.net.pos.domain.model.AuthSession
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.SessionOperations
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterManager
import cm.ict4u.zbilling.net.pos.hardware.printer.PrinterResult
import cm.ict4u.zbilling.net.pos.hardware.printer.ReceiptFormatter
import kotlinx.coroutines.launch

/**
 * Écran « Espèces & opérations » : caisse de la session en LECTURE SEULE, liste des opérations de
 * caisse, impression du bon de caisse et renvoi des opérations restées dans la file hors ligne.
 */
@Composable
fun FinanceOperationsScreen(
    session: AuthSession,
    contentPadding: PaddingValues,
    financeRepository: FinanceRepository,
    offlineSalesRepository: OfflineSalesRepository,
    settingsRepository: SettingsRepository,
    printerManager: PrinterManager,
) {
    val scope = rememberCoroutineScope()
    val online by NetworkMonitor(LocalContext.current).isOnline.collectAsStateWithLifecycle()
    val shopUuid = session.shop.uuid
    val companyName = settingsRepository.shopName.collectAsStateWithLifecycle("").value
    // Stays null until the first successful load, and nothing is listed until then.
    var operations by remember { mutableStateOf<SessionOperations?>(null) }
    var noSession by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var selectedOperation by remember { mutableStateOf<FinanceOperation?>(null) }
    var toast by remember { mutableStateOf<FinanceToast?>(null) }
    var pendingOp by remember { mutableStateOf<FinanceOperation?>(null) }

    // Charge la caisse de la session ; le code « no_open_session » bascule sur l'état « aucune session ».
    suspend fun load() {
        busy = true
        when (val result = financeRepository.sessionOperations(shopUuid)) {
            is ApiResult.Success -> {
                operations = result.data
                noSession = false
                errorMessage = null
            }
            is ApiResult.Error -> {
                // On error the previous `operations` are kept. A "no_open_session" error hides
                // them by setting `noSession`, because the list is only drawn when `noSession` is
                // false. Any other error shows its message above the last loaded list, which stays
                // visible.
                noSession = result.code == "no_open_session"
                errorMessage = if (!noSession) result.message else null
            }
        }
        busy = false
    }

    // Imprime le bon de caisse de l'opération sur l'imprimante courante.
    fun print(op: FinanceOperation) {
        scope.launch {
            val raw = ReceiptFormatter.cashVoucher(
                voucherOf(
                    op,
                    companyName,
                    session.shop.name,
                    session.userFullname,
                ),
            )
            // Each result replaces the current toast. The toast overlay only clears it on dismiss
            // if the ids still match, so closing an older toast never hides a newer one.
            toast = when (val r = printerManager.currentPrinter().printText(raw)) {
                is PrinterResult.Success -> FinanceToast("Reçu envoyé à l'imprimante")
                is PrinterResult.Failure -> FinanceToast("Échec d'impression : ${r.message}", error = true)
            }
        }
    }

    // Remet une opération locale dans la file d'envoi ; synchronise tout de suite si le réseau est là.
    fun resend(op: FinanceOperation, allowNegative: Boolean) {
        // Operations without a `localId` have no local queue entry, so a resend request for them
        // does nothing and shows no toast.
        val id = op.localId ?: return
        scope.launch {
            // The operation is put back in the queue before `sync` runs, so the sync that follows
            // picks it up. When offline, it stays queued for a later sync.
            financeRepository.retry(id, allowNegative)
            toast = FinanceToast(
                if (online) "Renvoi en cours…" else "Sera renvoyée au retour du réseau",
            )
            if (online) offlineSalesRepository.sync(shopUuid)
        }
    }

    // Keyed on the shop UUID, so the totals reload when the shop changes. Resending or discarding
    // an operation does not reload them here.
    LaunchedEffect(shopUuid) { load() }

    val ops = operations
    Box(Modifier.fillMaxSize().padding(contentPadding)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            QeSectionTitle("Espèces & opérations")
            Text(
                "Caisse de la session ouverte — pour ouvrir/fermer, repasse par la barre du haut",
                fontSize = 12.sp,
                color = QeTokens.InkLight,
            )
            errorMessage?.let { Text(it, fontSize = 13.sp, color = QeTokens.Danger) }
            if (ops != null && !noSession) {
                // Only operations that carry a `localId` count as unsent. This is the same test
                // `resend` uses, so every operation counted here can be queued again.
                TotalsCard(ops, ops.operations.count { it.localId != null })
                ops.operations.forEach { op ->
                    OperationRow(
                        operation = op,
                        onPrint = { print(op) },
                        onResend = { allowNegative -> resend(op, allowNegative) },
                        onDiscard = { pendingOp = op },
                        modifier = Modifier.clickable { selectedOperation = op },
                    )
                }
            }
        }

        // Surcouche toast (succès/échec d'impression, re-envoi…).
        toast?.let { t ->
            QeToast(
                message = t.message,
                error = t.error,
                modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                onDismiss = { if (toast?.id == t.id) toast = null },
            )
        }
    }

    selectedOperation?.let { op ->
        OperationDialog(
            operation = op,
            onPrint = { print(op) },
            onDismiss = { selectedOperation = null },
        )
    }

    // `pendingOp` is cleared before `discard` is launched, so the dialog closes at once and a
    // second tap cannot start a second discard.
    pendingOp?.let { op ->
        AlertDialog(
            onDismissRequest = { pendingOp = null },
            title = { Text("Sortie refusée au retour réseau") },
            confirmButton = {
                TextButton(onClick = {
                    pendingOp = null
                    scope.launch { financeRepository.discard(op) }
                }) { Text("Abandonner") }
            },
            dismissButton = { TextButton(onClick = { pendingOp = null }) { Text("Annuler") } },
            text = {
                Text(
                    buildString {
                        append("Cette sortie de caisse a été refusée par le bureau : ")
                        // Falls back to a generic reason when the refused operation carries no
                        // error message.
                        append(op.errorMessage ?: "une erreur inattendue est survenue")
                        append(".")
                    },
                    fontSize = 13.sp,
                )
            },
        )
    }
}

@Composable
private fun TotalsCard(data: SessionOperations, unsentCount: Int) {
    QeCard {
        QeSectionTitle("Totaux de caisse")
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val rows = listOf(
                "Fond de caisse (FT)" to data.openingFund,
                "Recette espèces + opérations" to data.totals.cashTotal,
                "Sorties" to -data.totals.disbursementTotal,
                "Caisse attendue" to data.totals.cashBalance,
            )
            rows.forEach { (label, amount) ->
                val isBold = label == "Caisse attendue"
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (isBold) Modifier.background(Color(0xFFFAF5E8)) else Modifier)
                        .padding(horizontal = 8.dp, vertical = if (isBold) 10.dp else 7.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(label, fontSize = 13.sp, color = QeTokens.Ink)
                    Text(
                        text = fcfa(amount),
                        fontSize = 14.sp,
                        fontWeight = if (isBold) FontWeight.Black else FontWeight.Bold,
                        color = if (isBold) QeTokens.InkGold else QeTokens.Ink,
                    )
                }
            }
            // The unsent warning is shown only when at least one local operation is waiting.
            if (unsentCount > 0) Text(
                "$unsentCount opération(s) en attente d'envoi",
                fontSize = 11.sp,
                color = QeTokens.Danger,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            )
        }
    }
}
