package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.spaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.zbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.zbText
import cm.ict4u.zbilling.net.pos.ui.theme.zbTextMuted

/**
 * One queued finance operation: name, details, signed amount and status pill, followed by the
 * retry/edit/delete actions for a rejected operation or the receipt action otherwise.
 */
@Composable
private fun QueuedRow(
    op: FinanceOperation,
    requiresConfirmFirst: Boolean,
    onRetry: (confirmNegativePath: Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onPrint: () -> Unit,
) {
    // Seeded from requiresConfirmFirst on first composition only. remember has no key, so a later
    // change of that parameter does not reset it.
    var confirmNegative by remember { mutableStateOf(requiresConfirmFirst) }

    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = op.name,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = zbText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops null parts, so a missing reference or partner leaves no
                // empty " · " gap, e.g. "time · account".
                Text(
                    text = listOfNotNull(
                        op.offlineReference,
                        frTime(op.date),
                        op.partnerName,
                        op.accountName,
                    ).joinToString(" · "),
                    fontSize = 11.sp,
                    color = zbTextMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The sign is added here rather than by formatAmount. Every type other than Credit
            // gets the minus character, so credits read "+1 000" and all else "−1 000".
            Text(
                text = (if (op.opType == OpType.Credit) "+" else "−") + formatAmount(op.amount),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = spaceMono,
                color = directionColor(op.opType),
            )
        }
        Row(modifier = Modifier.padding(top = 6.dp)) {
            // requiresConfirmFirst is what marks the row as rejected; it drives the pill, the
            // error text and the action set below.
            StatusPill(
                text = if (requiresConfirmFirst) "Refusée par le serveur" else "À envoyer",
                kind = if (requiresConfirmFirst) PillKind.Error else PillKind.Warning,
            )
        }
        // Rejected rows offer retry, edit and delete; all other rows only offer the receipt.
        if (requiresConfirmFirst) {
            op.lastError?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = zbDangerDark,
                    fontSize = 12.sp,
                )
            }
            Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The negative-balance retry passes true so the caller can take the path that
                // allows a negative balance.
                if (confirmNegative) {
                    SmallAction("Autoriser le négatif et renvoyer", onClick = { onRetry(true) })
                } else {
                    SmallAction("Renvoyer", onClick = { onRetry(false) })
                }
                SmallAction("Corriger", onClick = onEdit)
                SmallAction("Supprimer", onClick = onDelete, destructive = true)
            }
        } else {
            Row(modifier = Modifier.padding(top = 6.dp)) {
                SmallAction("Imprimer le reçu", onClick = onPrint)
            }
        }
    }
}
