package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.domain.model.FinanceOperation
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.OperationKind
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbDangerDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenDark
import cm.ict4u.zbilling.net.pos.ui.theme.ZbGreenMid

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

@Composable
private fun OperationDetailSheet(
    operation: FinanceOperation,
    onPrint: () -> Unit,
    onDismiss: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            SheetTitle(kindLabel(operation), onDismiss)
            // Only Credit gets "+". Every other opType gets "−" (a Unicode minus sign, not a
            // hyphen). The amount itself is formatted without a sign of its own.
            Text(
                (if (operation.opType == OpType.Credit) "+" else "−") +
                        formatAmount(operation.amount) + " FCFA",
                fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = SpaceMono,
                color = directionColor(operation.opType)
            )
            // The warning pill appears only while awaitingValidation is true.
            if (operation.awaitingValidation) {
                Row(Modifier.padding(top = 6.dp)) {
                    StatusPill("En attente de validation", PillKind.Warning)
                }
            }
            Spacer(Modifier.height(12.dp))
            DetailLine("Libellé", operation.name)
            // Falls back to offlineReference when number is null.
            DetailLine("N° de pièce", operation.number ?: operation.offlineReference)
            DetailLine("Date", frDateTime(operation.date))
            DetailLine("Compte", operation.accountName)
            // The label follows the transfer direction: "Vers" for outgoing and "Depuis" for
            // incoming. Any other kind shows "Contact". counterpartName wins over partnerName when
            // both are set.
            DetailLine(
                when (operation.kind) {
                    OperationKind.TransferOut -> "Vers"
                    OperationKind.TransferIn -> "Depuis"
                    else -> "Contact"
                },
                operation.counterpartName ?: operation.partnerName
            )
            DetailLine("Catégorie", operation.category)
            DetailLine("Facture", operation.invoiceReference)
            DetailLine("Note", operation.note)
            DetailLine("Saisie par", operation.createdBy)

            ActionButton("Imprimer le reçu", ZbGreenMid,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                // Print is requested before the sheet is dismissed, so onPrint runs while the
                // operation is still on screen. Both run on every tap.
                onPrint(); onDismiss()
            }
        }
    }
}
