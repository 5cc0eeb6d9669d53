package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.OperationKind
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.spaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.zbText
import cm.ict4u.zbilling.net.pos.ui.theme.zbTextMuted

/**
 * Used only when the operation's name is blank.
 */
private fun kindLabel(op: FinanceOperation): String = when (op.kind) {
    OperationKind.Income      -> "Encaissement"
    OperationKind.Expense     -> "Dépense"
    OperationKind.TransferOut -> "Transfert envoyé"
    OperationKind.TransferIn  -> "Transfert reçu"
    OperationKind.Wallet      -> "Portefeuille"
    // Invoice payments take their label from the direction: a credit is a settlement received, and
    // anything else is shown as a supplier invoice.
    OperationKind.InvoicePayment -> if (op.opType == OpType.Credit) "Règlement de facture" else "Facture fournisseur"
}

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
            // Weight 1f gives this column all the width the arrow and amount leave, so long names
            // are ellipsized instead of pushing the amount off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    operation.name.ifBlank { kindLabel(operation) },
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = zbText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Sub-line: time · counterpart/partner · account
                val sub = listOfNotNull(
                    operation.date.frTime().takeIf { it.isNotEmpty() },
                    operation.counterpartName ?: operation.partnerName,
                    operation.accountName
                ).joinToString(" · ")
                // With no time, partner or account, the sub-line is empty but still takes its
                // line.
                Text(sub,
                    fontSize = 11.sp,
                    color = zbTextMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (operation.awaitingValidation) {
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                        StatusPill("En attente de validation", PillKind.Warning)
                    }
                }
            }
            // Only a credit gets "+"; every other op type is prefixed with the minus sign, and the
            // colour follows the same op type as the arrow.
            Text(
                (if (operation.opType == OpType.Credit) "+" else "−") +
                        operation.amount.formatAmount(),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = spaceMono,
                color = directionColor(operation.opType)
            )
        }
    }
}
