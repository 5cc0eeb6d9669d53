package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.data.repository.FinanceRepository
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.QueuedStatus
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbPrimaryDark

/**
 * One queued finance operation as a card: red when rejected, accent colour while pending. The row
 * reports user actions through the callbacks and only reads the repository to look up the error
 * code.
 */
@Composable
private fun QueuedRow(
    operation: FinanceOperation,
    onPrint: () -> Unit,
    onResend: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    canAllowNegative: Boolean,
    financeRepository: FinanceRepository,
) {
    val rejected = operation.queued == QueuedStatus.Rejected
    // True when the queued operation was refused with the "balance_low" error code.
    var balanceLow by remember(operation.localId, operation.lastError) { mutableStateOf(false) }
    // Both this effect and the remembered flag are keyed on localId and lastError, so a new error
    // or a different row resets the flag to false and re-checks the stored error code.
    LaunchedEffect(operation.localId, operation.lastError) {
        // The check runs only for rejected rows where going negative is allowed. Otherwise the
        // flag is cleared so a stale warning never shows.
        if (!rejected || !canAllowNegative) { balanceLow = false; return@LaunchedEffect }
        // A null localId gives a null code, so balanceLow ends up false without calling the
        // repository.
        val code = operation.localId?.let { financeRepository.queuedErrorCode(it) }
        balanceLow = (code == "balance_low")
    }
    QeCard(background = if (rejected) ZbDangerDark else ZbAccent) {
        ListItem(
            colors = ListItemDefaults.colors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
            leadingContent = {
                Icon(
                    if (rejected) Icons.Default.Error else Icons.Default.Schedule,
                    null,
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            },
            headlineContent = {
                Text(
                    operation.designation,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            },
            supportingContent = {
                Column {
                    Text(
                        "#${operation.ticketNumber}  ·  ${UiFormat.fmtDateTime(operation.createdAtMs)}",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                    )
                    // The queue health value is shown in both states; only the status wording
                    // changes.
                    Text(
                        if (rejected) "Erreur lors de la soumission · santé de la file : ${operation.qualityIssues}"
                        else "En attente de soumission · santé de la file : ${operation.qualityIssues}",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 11.sp,
                    )
                    // The raw error line is hidden when lastError is null, empty or only
                    // whitespace.
                    if (!operation.lastError.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "⚠ ${operation.lastError}",
                            color = Color(0xFFFECACA),
                            fontSize = 11.sp,
                        )
                    }
                    // Avertissement « Solde insuffisant » : ligne rejetée pour solde trop bas
                    // alors que le dépassement est autorisé.
                    if (rejected && canAllowNegative && balanceLow) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Solde insuffisant — votre caisse n'a pas suffisamment d'argent.",
                            color = Color(0xFFFECACA),
                            fontSize = 11.sp,
                        )
                    }
                }
            },
            trailingContent = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    IconButton(onClick = onPrint) {
                        Icon(
                            Icons.Default.Print,
                            "Imprimer reçu",
                            tint = if (rejected) Color.White else ZbPrimaryDark,
                        )
                    }
                    // false asks for a plain resend; true is used only by the force button on
                    // rejected rows.
                    IconButton(onClick = { onResend(false) }) {
                        Icon(
                            Icons.Default.Refresh,
                            "Réessayer",
                            tint = if (rejected) Color.White else ZbPrimaryDark,
                        )
                    }
                    // Icons use the same colour rule as the card: white on the red rejected
                    // background, ZbPrimaryDark on the accent one.
                    val editTint = if (rejected) Color.White else ZbPrimaryDark
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Default.Edit, "Modifier (charge dans le panier)", tint = editTint)
                    }
                    IconButton(onClick = onDelete) {
                        Icon(
                            Icons.Default.Close,
                            "Supprimer",
                            tint = if (rejected) Color.White else ZbPrimaryDark,
                        )
                    }
                    if (rejected) {
                        // Shown only on rejected rows, this resends with the force flag set.
                        IconButton(onClick = { onResend(true) }) {
                            Icon(
                                Icons.Default.SkipNext,
                                "Forcer brouillon (vous saisissez le montant et environ rattrapera).",
                                tint = Color.White,
                            )
                        }
                    }
                }
            },
        )
    }
}
