package cm.ict4u.zbilling.net.pos.ui.finance

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.ict4u.zbilling.net.pos.domain.model.OpType
import cm.ict4u.zbilling.net.pos.domain.model.SessionOperations
import cm.ict4u.zbilling.net.pos.ui.pos.formatAmount
import cm.ict4u.zbilling.net.pos.ui.theme.ZbAccent
import cm.ict4u.zbilling.net.pos.ui.theme.ZbBorder
import cm.ict4u.zbilling.net.pos.ui.theme.ZbText
import cm.ict4u.zbilling.net.pos.ui.theme.ZbTextMuted
import cm.ict4u.zbilling.net.pos.ui.theme.SpaceMono

// Content of the totals card: income, expense and net cells, plus transfer cells when any exist.
@Composable
internal fun TotalsCardContent(operations: SessionOperations, pendingEntries: Int) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth()) {
            TotalCell("Entrées", operations.income, directionColor(OpType.Credit), Modifier.weight(1f))
            TotalCell("Sorties", operations.expenses, directionColor(OpType.Debit), Modifier.weight(1f))
            // Net ignores transfers and goes negative when expenses exceed income, e.g. 1000 in
            // and 1500 out shows -500.
            TotalCell("Net", operations.income - operations.expenses, ZbText, Modifier.weight(1f))
        }
        // The transfer row appears only when a transfer total is positive, so zero or negative
        // values keep it hidden.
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
            // The count sets French plural agreement: 1 gives "1 saisie du terminal n'y figure pas
            // encore.", 3 gives "3 saisies du terminal n'y figurent pas encore."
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
 * One labelled amount; equal weights split a row into halves or thirds, and the monospace font
 * lines up digits across cells.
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
